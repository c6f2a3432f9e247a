package org.zeroturnaround.javarebel.watcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirWatcherTest {

  static {
    System.setProperty("rebel.check_interval", "50");
  }

  @Test
  void reportsChangedAndAddedFilesButNotUntouchedOnes(@TempDir Path dir) throws Exception {
    File changed = Files.writeString(dir.resolve("changed.properties"), "a=1").toFile();
    Files.writeString(dir.resolve("untouched.properties"), "b=1");
    Watcher watcher = MultiWatcher.make(DirWatcher.make(dir.toFile(), null));
    assertEquals(Set.of("changed.properties", "untouched.properties"), watcher.getPaths());

    Files.writeString(changed.toPath(), "a=2");
    changed.setLastModified(changed.lastModified() + 2000);
    Files.writeString(Files.createDirectory(dir.resolve("sub")).resolve("added.properties"), "c=1");

    Set<String> reported = new HashSet<String>();
    for (long end = System.currentTimeMillis() + 10000; reported.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(50)) {
      reported.addAll(watcher.getAddedOrChangedPaths());
    }
    assertEquals(Set.of("changed.properties", "sub/added.properties"), reported);
  }

  @Test
  void reportsAChangedFileOfATypeThatIsNotHashed(@TempDir Path dir) throws Exception {
    File page = Files.writeString(dir.resolve("page.html"), "a").toFile();
    Watcher watcher = MultiWatcher.make(DirWatcher.make(dir.toFile(), null));
    assertEquals(Set.of("page.html"), watcher.getPaths());
    Files.writeString(page.toPath(), "b");
    page.setLastModified(page.lastModified() + 2000);

    Set<String> reported = new HashSet<String>();
    for (long end = System.currentTimeMillis() + 5000; reported.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50)) {
      reported.addAll(watcher.getAddedOrChangedPaths());
    }
    assertEquals(Set.of("page.html"), reported);
  }
}
