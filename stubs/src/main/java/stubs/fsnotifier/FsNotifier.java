/*
 * Stand-in for fsnotifier, IntelliJ's native file watcher program (it can't be had): reads the watched roots from
 * standard input ("ROOTS", one path a line, flat roots prefixed with '|', "#") and prints what changes under them the way
 * fsnotifier does: the operation (CREATE, CHANGE, DELETE) on one line and the path on the next. It polls the roots.
 */
package stubs.fsnotifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FsNotifier {

  private static volatile List<String> roots = new ArrayList<String>();

  public static void main(String[] args) throws Exception {
    Thread input = new Thread(FsNotifier::readRoots, "roots");
    input.setDaemon(true);
    input.start();
    Map<String, Long> known = new HashMap<String, Long>();
    List<String> watched = roots;
    while (input.isAlive()) {
      Map<String, Long> now = new HashMap<String, Long>();
      for (String root : roots) {
        boolean flat = root.startsWith("|");
        scan(new File(flat ? root.substring(1) : root), !flat, now);
      }
      if (watched == roots) {
        for (Map.Entry<String, Long> e : now.entrySet()) {
          Long before = known.get(e.getKey());
          if (before == null) {
            print("CREATE", e.getKey());
          } else if (!before.equals(e.getValue())) {
            print("CHANGE", e.getKey());
          }
        }
        for (String path : known.keySet()) {
          if (!now.containsKey(path)) {
            print("DELETE", path);
          }
        }
      }
      watched = roots;
      known = now;
      Thread.sleep(100);
    }
  }

  private static void scan(File file, boolean recursive, Map<String, Long> out) {
    File[] children = file.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (child.isDirectory()) {
        if (recursive) {
          scan(child, true, out);
        }
      } else {
        out.put(child.getAbsolutePath(), child.lastModified() * 31 + child.length());
      }
    }
  }

  private static synchronized void print(String operation, String path) {
    System.out.println(operation);
    System.out.println(path);
    System.out.flush();
  }

  private static void readRoots() {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      List<String> next = null;
      for (String line; (line = in.readLine()) != null; ) {
        if ("ROOTS".equals(line)) {
          next = new ArrayList<String>();
        } else if ("#".equals(line) && next != null) {
          roots = next;
          next = null;
        } else if (next != null) {
          next.add(line);
        }
      }
    } catch (IOException e) {
      // the watcher closed our input: stop
    }
  }
}
