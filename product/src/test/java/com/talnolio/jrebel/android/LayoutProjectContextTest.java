package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.android.util.layout.InvalidLayoutException;
import com.talnolio.jrebel.android.util.layout.ProjectLayout;
import com.zt.jrebel.android.service.ShowUsage;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayoutProjectContextTest {
  @TempDir
  Path dir;

  @Test
  void theLayoutFileGivesTheProjectsPathsAndVariant() throws Exception {
    ProjectLayout layout = LayoutProjectContext.create(dir, Path.of(ServiceBootTest.layout(dir))).getLayout();
    assertEquals("com.example", layout.getApplicationId());
    assertEquals("debug", layout.getApplicationVariant());
    assertEquals(dir.resolve("data"), layout.getRebelDataDir());
    assertEquals(dir.resolve("sdk"), layout.getSdkDir());
  }

  @Test
  void anOldLayoutIsRefusedAndNoLayoutAsksForOne() throws Exception {
    Path old = dir.resolve("old.json");
    Files.writeString(old, "{\"layoutVersion\": 1}");
    assertTrue(assertThrows(InvalidLayoutException.class, () -> LayoutProjectContext.create(dir, old))
        .getMessage().startsWith("Layout version is too old"));
    assertThrows(ShowUsage.class, () -> LayoutProjectContext.create(null, null));
  }

  @Test
  void theGradleTaskRunsThroughTheProjectsWrapper() throws Exception {
    Path gradlew = dir.resolve("gradlew");
    Files.writeString(gradlew, "#!/bin/sh\necho \"tasks: $2\"\n[ \"$2\" = :app:jrebelPrepareDebug ]\n");
    assertTrue(gradlew.toFile().setExecutable(true));
    GradleTaskRunner runner = new GradleTaskRunner(Path.of(System.getProperty("java.home")), dir, "debug", ":app");
    BuildResult prepared = runner.prepare();
    assertTrue(prepared.isSuccess(), prepared.getOutput());
    assertEquals("tasks: :app:jrebelPrepareDebug\n", prepared.getOutput());
    assertFalse(runner.compile().isSuccess());
  }
}
