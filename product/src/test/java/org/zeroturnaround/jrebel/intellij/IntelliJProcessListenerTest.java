package org.zeroturnaround.jrebel.intellij;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.plugins.AgentRun;

import com.talnolio.jrebel.remoting.fsobserver.manager.FileEventProcessorManagerTest;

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

  /** An app under the agent stand-in: the file events of a watched dir come through 038's FileWatcher over fsnotifier. */
  public static void main(String[] args) throws Exception {
    File dir = Files.createTempDirectory("watched").toFile();
    IntelliJProcessListenerTest test = new IntelliJProcessListenerTest();
    ResourceIntegrationFactory.getInstance().addFileListener(dir, test.listener("dir", true));
    File file = new File(dir, "a.xml");
    for (int i = 0; i < 50 && test.events.isEmpty(); i++, Thread.sleep(200)) {
      Files.write(file.toPath(), new byte[i]);
    }
    System.out.println(test.events.isEmpty() ? "no events" : test.events.get(0).replace(file.getPath(), "FILE"));
  }

  @Test
  void theAgentWatchesThroughFsnotifier(@TempDir File dir) throws Exception {
    // the agent polls no dir within the test (rebel.check_interval)
    // the app on its own class path: what the agent's classes need comes from the agent's jar
    List<String> lines = AgentRun.run(new File("target/test-classes").getAbsolutePath(), IntelliJProcessListenerTest.class, "-Drebel.check_interval=60000",
        "-Didea.filewatcher.executable.path=" + FileEventProcessorManagerTest.fsnotifier(dir), "-javaagent:" + new File("../stubs/target/stubs-1.0-SNAPSHOT.jar").getAbsolutePath());
    assertTrue(lines.get(lines.size() - 1).matches("dir (add|change) FILE"), String.join("\n", lines));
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
  void aFlatRootBesideARecursiveRootOfTheSameNameStartIsWatched(@TempDir File dir) {
    IntelliJProcessListener roots = new IntelliJProcessListener(watcher, () -> fsEvents++);
    roots.register(dir + "/src", listener("src", true));
    roots.register(dir + "/src2", listener("src2", false));
    assertEquals(Arrays.asList(dir + "/src", "|" + dir + "/src2"), roots.getWatchList());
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
