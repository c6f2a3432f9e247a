package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.android.runtime.json.Report;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zt.jrebel.android.service.logger.agent.AgentLogReceiver;

import stubs.android.AgentEndpoint;

/** The reload loop's parts against the agent stand-in: uploads committed by a load, changed resources sent, a changed manifest warned of. */
class ReloadLoopTest {
  @TempDir
  Path dir;

  @Test
  void uploadsReachTheAgentOnlyOnCommit() throws Exception {
    AgentEndpoint agent = new AgentEndpoint(0, "com.example");
    try {
      AppRuntime runtime = new AppRuntime(new Timeline(), Executors.newSingleThreadExecutor(), 28, null);
      runtime.agent = AppLauncherTest.agentClient(agent);
      AgentLoadStats stats = new AgentLoadStats();
      Uploader uploader = new Uploader(runtime, null, "prepare-restart-1", stats, false);
      uploader.commit();
      assertEquals(AgentLoadStats.Stage.None, stats.stage);

      uploader.upload(new UploadItem(Files.write(dir.resolve("classes.zip"), new byte[100]), "com.example", "build-1"));
      uploader.upload(new UploadItem(Files.write(dir.resolve("res.zip"), new byte[10]), "Android resources", null));
      assertTrue(agent.loaded.isEmpty());
      uploader.commit();
      assertEquals(2, agent.loaded.size());
      assertTrue(agent.loaded.get(0).startsWith("com.example (") && agent.loaded.get(1).startsWith("Android resources ("), agent.loaded.toString());
      assertEquals(AgentLoadStats.Stage.Upload, stats.stage);

      ProcessOutput2 log = new ProcessOutput2();
      new AgentLogReceiver(runtime.agent, log).call();
      assertEquals(agent.loaded.get(1), log.lastLine);
    } finally {
      agent.server.stop(0);
    }
  }

  @Test
  void aChangedManifestIsReported() throws Exception {
    Path manifest = Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest package=\"com.example\"/>");
    PathArrayResources manifests = new PathArrayResources(new Path[] {manifest});
    AdlerChecksumTracker tracker = new AdlerChecksumTracker(new HashMap<>(), new HashMap<>());
    ManifestWatcher.watchManifest(new ResourceSet(null, null, null, null, null, manifests), tracker);
    List<String> messages = new ArrayList<>();
    ManifestWatcher watcher = new ManifestWatcher(null, null, new NoOpListener() {
      @Override
      public void onMessage(String message) {
        messages.add(message);
      }
    });
    MutableBoolean changed = new MutableBoolean();
    manifests.forEachResource(new PeClosure2(watcher, tracker, changed));
    assertFalse(changed.booleanValue());

    Files.writeString(manifest, "<manifest package=\"com.example\"><uses-permission/></manifest>");
    Files.setLastModifiedTime(manifest, FileTime.fromMillis(System.currentTimeMillis() + 5000));
    manifests.forEachResource(new PeClosure2(watcher, tracker, changed));
    assertTrue(changed.booleanValue());
    assertEquals(List.of("AndroidManifest.xml has been updated"), messages);
  }

  AppRuntime runtime(ResourceSet resources) throws Exception {
    AppRuntime runtime = new AppRuntime(new Timeline(), Executors.newSingleThreadExecutor(), 28, resources);
    runtime.reloadDirectoryFactory = new ReloadDirectoryFactory(Files.createDirectories(dir.resolve("work")));
    runtime.reloadWorkDirectory = new ReloadWorkDirectory(dir.resolve("work"));
    return runtime;
  }

  @Test
  void aChangedClassPathResourceIsSentInItsBundleAndMergedIntoAllResources() throws Exception {
    Path sources = Files.createDirectories(dir.resolve("src"));
    Path config = Files.writeString(sources.resolve("config.properties"), "a=1");
    Files.writeString(sources.resolve("other.properties"), "b=1");
    AppRuntime runtime = runtime(new ResourceSet(null, null, null, new DirectoryResources(sources), null, null));
    AgentEndpoint agent = new AgentEndpoint(0, "com.example");
    try {
      runtime.agent = AppLauncherTest.agentClient(agent);
      ResourceUpToDateCheck check = new ResourceUpToDateCheck(new ClassPathResourceManager(runtime, new ResourceChecksumState(),
          new AgentLoadStats()), runtime.timeline);
      Uploader uploader = new Uploader(runtime, new Report(), "reload-1", new AgentLoadStats(), false);
      assertFalse(check.check(CompletableFuture.completedFuture(uploader)));

      Files.writeString(config, "a=2");
      Files.setLastModifiedTime(config, FileTime.fromMillis(System.currentTimeMillis() + 5000));
      assertTrue(check.check(CompletableFuture.completedFuture(uploader)));
      uploader.commit();
      assertEquals(1, agent.loaded.size());
      assertTrue(agent.loaded.get(0).startsWith("class path resources ("), agent.loaded.toString());
      try (ZipFile all = new ZipFile(runtime.reloadWorkDirectory.getClassPathArchive().toFile())) {
        assertEquals("a=2", new String(all.getInputStream(all.getEntry("config.properties")).readAllBytes()));
        assertTrue(all.getEntry("other.properties") == null && all.getEntry("ResourceInfo") != null);
      }
    } finally {
      agent.server.stop(0);
    }
  }

  static void writePackage(Path file, String layout) throws Exception {
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
      out.putNextEntry(new ZipEntry("res/layout/main.xml"));
      out.write(layout.getBytes());
      out.putNextEntry(new ZipEntry("resources.arsc"));
      out.write(new byte[] {2, 0});
    }
  }

  @Test
  void onlyTheChangedEntriesOfTheResourcePackageGoIntoTheReloadArchive() throws Exception {
    Path resources = dir.resolve("resources-debug.ap_");
    writePackage(resources, "<LinearLayout/>");
    AndroidResourceManager manager = new AndroidResourceManager(runtime(new ResourceSet(null, null, null, null,
        new PathArrayResources(new Path[] {resources}), null)), new ResourceChecksumState(), new AgentLoadStats());
    assertEquals(null, manager.scanResources().latest);
    writePackage(resources, "<FrameLayout/>");
    try (ZipFile archive = new ZipFile(manager.scanResources().latest.archive.toFile())) {
      assertEquals("<FrameLayout/>", new String(archive.getInputStream(archive.getEntry("res/layout/main.xml")).readAllBytes()));
      assertTrue(archive.getEntry("resources.arsc") == null && archive.getEntry("ResourceInfo") != null);
    }
  }
}
