package org.zeroturnaround.jrebel.intellij;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.FileEventListener;

/**
 * Feeds fsnotifier's output lines to the agent's file watcher as its output reader would, and checks the file events
 * that reach the listeners of the watched roots.
 */
class IntelliJProcessListenerTest {

  private final List<String> events = new ArrayList<String>();
  private int fsEvents;
  private final FileWatcher watcher = new FileWatcher(() -> fsEvents++);

  private FileEventListener listener(final String name, final boolean recursive) {
    return new FileEventListener() {
      public boolean isRecursive() { return recursive; }
      public void onFileAdd(File f) { events.add(name + " add " + f); }
      public void onFileChange(File f) { events.add(name + " change " + f); }
      public void onFileRemove(File f) { events.add(name + " remove " + f); }
      public void onFileDirty(File f) { events.add(name + " dirty " + f); }
      public void onFailure() { events.add(name + " failure"); }
    };
  }

  private void output(String... lines) {
    for (String line : lines) {
      watcher.onMessage(line);
    }
  }

  @Test
  void linesBecomeEventsOfTheListenersWhoseRootsHoldTheFile(@TempDir File dir) {
    File tree = new File(dir, "tree");
    File flat = new File(dir, "flat");
    watcher.register(tree, listener("tree", true));
    watcher.register(flat, listener("flat", false));

    output("CREATE", tree + "/a/B.java", "CHANGE", flat + "/c.xml", "CHANGE", flat + "/sub/d.xml",
        "DELETE", dir + "/other/e.java", "RECDIRTY", tree + "/a", "STATS", tree + "");
    assertEquals(Arrays.asList("tree add " + tree + "/a/B.java", "flat change " + flat + "/c.xml",
        "tree dirty " + tree + "/a", "tree change " + tree), events);
    assertEquals(4, fsEvents);
  }

  @Test
  void remappedPathsReachTheRootTheyWereRegisteredUnder(@TempDir File dir) {
    File root = new File(dir, "link");
    watcher.register(root, listener("link", true));
    output("REMAP", root.getPath(), dir + "/target", "#", "DELETE", dir + "/target/x.class");
    assertEquals(Arrays.asList("link remove " + dir + "/target/x.class"), events);
  }

  @Test
  void anUnwatchableRootFailsItsListenersAndIsNoLongerWatched(@TempDir File dir) {
    File root = new File(dir, "mnt");
    watcher.register(root, listener("mnt", true));
    watcher.register(new File(dir, "src"), listener("src", true));

    output("UNWATCHEABLE", root.getPath(), "#", "CHANGE", root + "/f.java");
    assertEquals(Arrays.asList("mnt failure"), events);
    output("CHANGE", dir + "/src/g.java");
    assertEquals(Arrays.asList("mnt failure", "src change " + dir + "/src/g.java"), events);
  }
}
