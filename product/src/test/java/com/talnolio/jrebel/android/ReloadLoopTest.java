package com.talnolio.jrebel.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jrebel.android.runtime.json.Report;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.android.service.api.ServiceEndPoint;
import com.zt.jrebel.android.ide.spi.IdeEndpoint;
import com.zt.jrebel.android.ide.spi.json.Trigger;
import com.zt.jrebel.android.service.logger.agent.AgentLogReceiver;
import com.zt.jrebel.android.service.operation.reload.LibraryChangedException;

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

      // uploads of a restart's preparation that was not committed stay out of the next load
      new Uploader(runtime, null, "prepare-restart-2", stats, false).upload(new UploadItem(dir.resolve("res.zip"), "left over", null));
      Uploader load = new Uploader(runtime, null, "load", stats, false);
      load.upload(new UploadItem(dir.resolve("classes.zip"), "com.example", "build-2"));
      load.commit();
      assertEquals(3, agent.loaded.size());
      assertTrue(agent.loaded.get(2).startsWith("com.example ("), agent.loaded.toString());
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

  /** The labels of the bundles the agent loaded, sorted (those of one load are sent from several threads). */
  static List<String> labels(List<String> loaded) {
    return loaded.stream().map(bundle -> bundle.substring(0, bundle.indexOf(" ("))).sorted().toList();
  }

  /** As the service joins it on connecting: the app's classes go into the agent, where the device runtime runs them; Apply Changes'
   * trigger over the service's HTTP API reloads a changed class, whose new code the app then runs, and readies the next restart of the
   * app with it; a trigger without changes reloads nothing and fails nothing. */
  @Test
  void theConnectedAppIsLoadedAndItsTriggeredChangeReloadedAndReadiedForARestart() throws Exception {
    ChangeDetectionTest builds = new ChangeDetectionTest();
    builds.dir = dir;
    Path classes = Files.createDirectories(dir.resolve("classes"));
    builds.build(classes, 1_000_000L, "Price", "public int get() { return 1; }");
    LinkedBlockingQueue<String> ide = new LinkedBlockingQueue<>();
    HttpServer ideServer = AppLauncherTest.recorder(ide);
    java.util.Properties settings = new java.util.Properties();
    settings.setProperty("ideAndServiceCommunicationPort", String.valueOf(ideServer.getAddress().getPort()));
    settings.setProperty("serviceId", "run-1");
    AppLauncher launcher = launcher(settings, classes);
    List<ReloadReport> reports = new java.util.concurrent.CopyOnWriteArrayList<>();
    List<Throwable> failures = new java.util.concurrent.CopyOnWriteArrayList<>();
    launcher.listener.addListener(new NoOpListener() {
      @Override
      public void onStep(ReloadReport report) {
        reports.add(report);
      }

      @Override
      public void onFailure(Throwable failure) {
        failures.add(failure);
      }
    });
    AgentEndpoint agent = new AgentEndpoint(0, "com.example");
    try {
      launcher.startService();
      String serviceInfo = ide.poll(20, TimeUnit.SECONDS);
      assertTrue(serviceInfo.startsWith("PUT /notifyServiceInfo?serviceId=run-1&pid=" + ProcessHandle.current().pid() + "&httpPort="), serviceInfo);
      ServiceEndPoint service = AppLauncher.localEndpoint(ServiceEndPoint.class, launcher.apiServer.getListeningPort());
      failures.clear(); // the device stand-in's adb is not in this SDK: the service's own connecting fails
      // dx takes its time: the bundles' folders must outlive the dexing
      launcher.startReloading(AppLauncherTest.agentClient(agent), 28, new Dexer((arguments, token) -> {
        LockSupport.parkNanos(300_000_000L);
        new InProcessDexer().run(arguments, token);
      }));
      assertEquals(List.of("Metadata", "RELOADABLE"), labels(agent.loaded));
      launcher.onAgentConnected(new AgentConnection("com.example", launcher.errorMonitor, launcher.device, null), AppLauncherTest.agentClient(agent),
          new com.talnolio.jrebel.android.runtime.json.InitResult());

      assertEquals("FINISHED", progress(ide));
      assertEquals("{\"result\":\"1\"}", RequestServerTest.send(agent.port(), "PUT", "/eval", "{\"script\":\"app.Price.get()\"}").body());

      service.triggerReload(false, new Trigger(1, 2, "Apply Changes"));
      assertEquals("FINISHED", progress(ide));
      builds.build(classes, 2_000_000L, "Price", "public int get() { return 2; }");
      service.triggerReload(false, new Trigger(3, 4, "Apply Changes"));
      assertEquals("FINISHED", progress(ide));
      for (int i = 0; i < 200 && agent.loaded.size() < 5; i++) {
        Thread.sleep(100);
      }
      assertEquals(List.of(), failures);
      assertEquals(1, reports.size());
      assertEquals(1, reports.get(0).dexChanges);
      assertTrue(agent.loaded.get(2).startsWith("reload ("), agent.loaded.toString());
      assertEquals("{\"result\":\"2\"}", RequestServerTest.send(agent.port(), "PUT", "/eval", "{\"script\":\"app.Price.get()\"}").body());
      assertEquals(List.of("Metadata", "RELOADABLE"), labels(agent.loaded.subList(3, 5)));
    } finally {
      launcher.agentListeners.forEach(AgentListener::stop);
      launcher.apiServer.stop();
      ideServer.stop(0);
      agent.server.stop(0);
    }
  }

  /** The platform's android.jar in the folder: java.lang.Object only. */
  static Path platform(Path dir) throws Exception {
    ClassWriter object = new ClassWriter(0);
    object.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, "java/lang/Object", null, null, null);
    Path platform = dir.resolve("android.jar");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(platform))) {
      out.putNextEntry(new ZipEntry("java/lang/Object.class"));
      out.write(object.toByteArray());
    }
    return platform;
  }

  /** The service past its licence check, as ServiceBoot makes it, on a layout of these class folders (the platform's Object on its boot
   * class path; its Gradle build compiles nothing). */
  AppLauncher launcher(java.util.Properties settings, Path... classes) throws Exception {
    Path platform = platform(dir);
    writePackage(dir.resolve("resources-debug.ap_"), "<LinearLayout/>");
    Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest package=\"com.example\"/>");
    Files.writeString(dir.resolve("layout.json"), "{\"layoutVersion\": 10, \"type\": \"gradle\", \"projectRoot\": \"" + dir + "\", \"sdkDir\": \""
        + dir + "\", \"applicationId\": \"com.example\", \"applicationVariant\": \"debug\", \"classPath\": [\"" + StringUtils.join(classes, "\", \"")
        + "\"], \"bootClassPath\": [\"" + platform + "\"], \"androidManifest\": [\"" + dir + "/AndroidManifest.xml\"], \"resourcePackages\": [{\"path\": \""
        + dir + "/resources-debug.ap_\"}], \"timingsFile\": \"" + dir + "/timings.json\"}");
    Timeline timeline = new Timeline();
    return new AppLauncher(ClassNameMapper.pathSourceFor(AppLauncher.class), new ProjectPaths2(dir.resolve("service"), dir),
        LayoutProjectContext.create(dir, dir.resolve("layout.json")).getLayout(), new DeviceSession(new DeviceSpec(new AndroidSdk(dir), DeviceTarget.DEFAULT)),
        SettingsLoader.parseSettings(settings), new ArtifactVersion("2.5.0", "2026-01-01T00:00:00Z"), new CompositeListener(), new License(), new GradleTaskRunner(null, dir, "debug", ":app") {
          @Override
          public BuildResult compile() {
            BuildResult result = new BuildResult();
            result.setSuccess(true);
            return result;
          }
        }, timeline, timeline.addWorker("Init"));
  }

  /** A reload that adds a class which a changed class uses, the changed class listed first (here from the layout's first class folder; in
   * one folder the file system's order decides): the added class is written once and the app runs the new code. */
  @Test
  void aReloadAddsTheClassThatAChangedClassListedBeforeItUses() throws Exception {
    ChangeDetectionTest builds = new ChangeDetectionTest();
    builds.dir = dir;
    Path classes = Files.createDirectories(dir.resolve("classes"));
    Path more = Files.createDirectories(dir.resolve("more-classes"));
    builds.build(classes, 1_000_000L, "Price", "public int get() { return 1; }");
    java.util.Properties settings = new java.util.Properties();
    settings.setProperty("triggerFile", dir.resolve("trigger").toString());
    settings.setProperty("enablePreparingRestarts", "false"); // no restart readied in the background after the test
    AppLauncher launcher = launcher(settings, classes, more);
    LinkedBlockingQueue<ReloadReport> reloads = new LinkedBlockingQueue<>();
    launcher.listener.addListener(new NoOpListener() {
      @Override
      public void onStep(ReloadReport report) {
        reloads.add(report);
      }
    });
    AgentEndpoint agent = new AgentEndpoint(0, "com.example");
    try {
      launcher.startReloading(AppLauncherTest.agentClient(agent), 28, new Dexer(new InProcessDexer()));
      launcher.onAgentConnected(new AgentConnection("com.example", launcher.errorMonitor, launcher.device, null), AppLauncherTest.agentClient(agent),
          new com.talnolio.jrebel.android.runtime.json.InitResult());
      builds.build(more, 2_000_000L, "Price", "public int get() { return new Bag().size(); }", "Bag", "public int size() { return 2; }");
      Files.move(more.resolve("app/Price.class"), classes.resolve("app/Price.class"), StandardCopyOption.REPLACE_EXISTING);
      Files.writeString(dir.resolve("trigger"), "");
      assertInstanceOf(ReloadReport.class, reloads.poll(20, TimeUnit.SECONDS));
      assertEquals("{\"result\":\"2\"}", RequestServerTest.send(agent.port(), "PUT", "/eval", "{\"script\":\"app.Price.get()\"}").body());
    } finally {
      launcher.agentListeners.forEach(AgentListener::stop);
      agent.server.stop(0);
    }
  }

  /** A build of app.Item with the given superclass and body, newer than the last; the trigger file then asks for its reload. */
  static void buildItem(Path dir, String superclass, String body, long time) throws Exception {
    Path src = Files.createDirectories(dir.resolve("src/app"));
    Files.writeString(src.resolve("Base.java"), "package app; public class Base { public int value() { return 1; } }");
    Files.writeString(src.resolve("Premium.java"), "package app; public class Premium { public int value() { return 100; } }");
    Files.writeString(src.resolve("Item.java"), "package app; public class Item extends " + superclass + " { public int get() { " + body + " } }");
    assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.resolve("classes").toString(),
        src.resolve("Base.java").toString(), src.resolve("Premium.java").toString(), src.resolve("Item.java").toString()));
    Files.setLastModifiedTime(dir.resolve("classes/app/Item.class"), FileTime.fromMillis(time));
    Files.setLastModifiedTime(Files.writeString(dir.resolve("trigger"), ""), FileTime.fromMillis(time));
  }

  /** The agent stand-in's answer to an eval of app.Item.get() once it is the expected one, else its answer after 20 s. */
  static String evalItem(AgentEndpoint agent, String expected) throws Exception {
    String result = null;
    for (int i = 0; i < 200 && !expected.equals(result); i++) {
      Thread.sleep(100);
      result = RequestServerTest.send(agent.port(), "PUT", "/eval", "{\"script\":\"app.Item.get()\"}").body();
    }
    return result;
  }

  /** A reload of a class whose superclass changed can't be applied to the running app: the service restarts the app as its start
   * does, so the app runs the new class, and the reload loop goes on with the restarted app. */
  @Test
  void aChangedSuperclassRestartsTheAppWhichRunsTheNewClassAndLaterReloadsApply() throws Exception {
    buildItem(dir, "Base", "return value();", 1_000_000L);
    java.util.Properties settings = new java.util.Properties();
    settings.setProperty("triggerFile", dir.resolve("trigger").toString());
    settings.setProperty("enablePreparingRestarts", "false"); // no restart readied in the background after the test
    AppLauncher launcher = ApkBuilderTest.launcher(dir, settings, ", \"classPath\": [\"" + dir.resolve("classes") + "\"], \"bootClassPath\": [\""
        + platform(dir) + "\"]");
    AgentEndpoint agent = new AgentEndpoint(0, "com.example");
    try {
      agent.register(dir.resolve("sdk/device"));
      launcher.startService();
      assertEquals("{\"result\":\"1\"}", evalItem(agent, "{\"result\":\"1\"}"));

      buildItem(dir, "Premium", "return value();", 2_000_000L);
      assertEquals("{\"result\":\"100\"}", evalItem(agent, "{\"result\":\"100\"}"));
      buildItem(dir, "Premium", "return 105;", 3_000_000L);
      assertEquals("{\"result\":\"105\"}", evalItem(agent, "{\"result\":\"105\"}"));
      assertTrue(agent.loaded.get(agent.loaded.size() - 1).startsWith("reload ("), agent.loaded.toString());
    } finally {
      launcher.agentListeners.forEach(AgentListener::stop);
      agent.server.stop(0);
    }
  }

  /** The IDE's progress notes up to the end of a reload: FINISHED, or ERROR. */
  static String progress(LinkedBlockingQueue<String> ide) throws Exception {
    String note;
    do {
      note = ide.poll(20, TimeUnit.SECONDS);
    } while (note != null && !note.endsWith("\"FINISHED\"") && !note.endsWith("\"ERROR\""));
    return note == null ? null : note.substring(note.lastIndexOf(' ') + 2, note.length() - 1);
  }

  /** The service's loop: the IDE's trigger file starts a Gradle build and a reload of the class changed in it; its bundle goes to the agent,
   * the IDE is told the progress (and of a failed build); a changed library ends the loop for a restart. */
  @Test
  void aTriggerReloadsTheChangedClassAndTellsTheIdeItsProgress() throws Exception {
    ChangeDetectionTest builds = new ChangeDetectionTest();
    builds.dir = dir;
    Path classes = Files.createDirectories(dir.resolve("classes"));
    Path boot = dir.resolve("boot");
    ClassWriter object = new ClassWriter(0);
    object.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, "java/lang/Object", null, null, null);
    Files.write(Files.createDirectories(boot.resolve("java/lang")).resolve("Object.class"), object.toByteArray());
    Path manifest = Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest package=\"com.example\"/>");
    Path library = dir.resolve("library.jar");
    writePackage(library, "<LinearLayout/>");
    ResourceSet resources = new ResourceSet(new DirectoryResources(classes),
        ClassNameMapper.toJarClassPath(List.of(new ZipFile(library.toFile()))), new DirectoryResources(boot),
        new DirectoryResources(Files.createDirectories(dir.resolve("res"))), new PathArrayResources(new Path[0]),
        new PathArrayResources(new Path[] {manifest}));
    AppRuntime runtime = runtime(resources);
    runtime.dexFiles = DexerFactory.createDefault();
    // the app as installed: its classes instrumented once
    CachedMetadata cached = new CachedMetadata("app");
    cached.state = new LockedState();
    cached.state.setClassSource(new ClassTransformerTest.PlatformClassSource(cached.state));
    cached.source = new ClassSource();
    builds.build(classes, 1_000_000L, "Price", "int get() { return 1; }");
    AdlerChecksumTracker checksums = cached.source.snapshot();
    ReloadContext3 ctx = new ReloadContext3(cached.state, resources.classPath, new SingleOutput(new OutputPair(new DiscardingOutput(), new DiscardingOutput())), null);
    resources.classPath.forEachResource(new UniqueClassFilter(new ProjectClassTransformer(ctx, checksums, false)));
    cached.state.saveMetadata();
    cached.source.restore(checksums);

    LinkedBlockingQueue<String> ide = new LinkedBlockingQueue<>();
    HttpServer ideServer = AppLauncherTest.recorder(ide);
    AgentEndpoint agent = new AgentEndpoint(0, "com.example");
    runtime.agent = AppLauncherTest.agentClient(agent);
    List<ReloadReport> reports = new ArrayList<>();
    Path trigger = dir.resolve("trigger");
    AtomicBoolean gradleFails = new AtomicBoolean(true);
    GradleTaskRunner gradle = new GradleTaskRunner(null, dir, "debug", ":app") {
      @Override
      public BuildResult compile() {
        BuildResult result = new BuildResult();
        result.setSuccess(!gradleFails.getAndSet(false));
        result.buffer.writeBytes(result.isSuccess() ? new byte[0] : "Compilation failed".getBytes());
        return result;
      }
    };
    ServiceReloader reloader = new ServiceReloader(runtime, cached, new TriggerFile(trigger), new NoOpListener() {
      @Override
      public void onStep(ReloadReport report) {
        reports.add(report);
      }
    }, new LayoutConfig(LayoutProjectContext.create(dir, Path.of(ServiceBootTest.layout(dir))).getLayout(), 0),
        LibrariesChecksum.create(resources.libraries, null), new ManifestWatcher(runtime, new ResourceChecksumState(), new NoOpListener()),
        new AndroidResourceManager(runtime, new ResourceChecksumState(), new AgentLoadStats()),
        new ClassPathResourceManager(runtime, new ResourceChecksumState(), new AgentLoadStats()), null, false, gradle, true, "app",
        new InstallTracker(), AppLauncher.localEndpoint(IdeEndpoint.class, ideServer.getAddress().getPort()), null);
    Files.createDirectories(dir.resolve("work/reload-1")); // kept by an earlier start (keepWorkFiles)
    CancellationToken token = CancellationToken.create();
    Future<?> loop = Executors.newSingleThreadExecutor().submit(() -> reloader.run(token));
    try {
      assertEquals("PUT /notifyGradleReloadProgress?serviceId=app \"FINISHED\"", ide.poll(20, TimeUnit.SECONDS));
      // a failed Gradle build is reported, and the loop waits for the next trigger
      Files.writeString(trigger, "");
      assertEquals("PUT /notifyGradleReloadProgress?serviceId=app \"STARTED\"", ide.poll(20, TimeUnit.SECONDS));
      assertEquals("PUT /notifyGradleFailureReport?serviceId=app \"Compilation failed\"", ide.poll(20, TimeUnit.SECONDS));
      builds.build(classes, 2_000_000L, "Price", "int get() { return 2; }");
      Files.writeString(trigger, "{\"triggerAt\": 5, \"eventAt\": 0}");
      Files.setLastModifiedTime(trigger, FileTime.fromMillis(System.currentTimeMillis() + 5000));
      assertEquals("PUT /notifyGradleReloadProgress?serviceId=app \"STARTED\"", ide.poll(20, TimeUnit.SECONDS));
      assertEquals("PUT /notifyGradleReloadProgress?serviceId=app \"JRA_RELOADING\"", ide.poll(20, TimeUnit.SECONDS));
      assertEquals("PUT /notifyGradleReloadProgress?serviceId=app \"FINISHED\"", ide.poll(20, TimeUnit.SECONDS));
      assertEquals(1, reports.get(0).dexChanges);
      assertTrue(agent.loaded.size() == 1 && agent.loaded.get(0).startsWith("reload ("), agent.loaded.toString());

      // a library jar gone from its path (deleted) is read as the open jar has it: the loop goes on
      Path away = Files.move(library, dir.resolve("library.away"));
      Files.setLastModifiedTime(trigger, FileTime.fromMillis(System.currentTimeMillis() + 7500));
      assertEquals("PUT /notifyGradleReloadProgress?serviceId=app \"STARTED\"", ide.poll(20, TimeUnit.SECONDS));
      assertEquals("PUT /notifyGradleReloadProgress?serviceId=app \"JRA_RELOADING\"", ide.poll(20, TimeUnit.SECONDS));
      assertEquals("PUT /notifyGradleReloadProgress?serviceId=app \"FINISHED\"", ide.poll(20, TimeUnit.SECONDS));
      Files.move(away, library);

      // a changed library can't be reloaded (a jar rewritten in place, which the open jar doesn't show): the loop ends for a restart of the service
      writePackage(library, "<FrameLayout/>");
      Files.setLastModifiedTime(trigger, FileTime.fromMillis(System.currentTimeMillis() + 10000));
      assertEquals("PUT /notifyGradleReloadProgress?serviceId=app \"STARTED\"", ide.poll(20, TimeUnit.SECONDS));
      assertEquals("PUT /notifyGradleReloadProgress?serviceId=app \"JRA_RELOADING\"", ide.poll(20, TimeUnit.SECONDS));
      assertEquals("PUT /notifyGradleReloadProgress?serviceId=app \"ERROR\"", ide.poll(20, TimeUnit.SECONDS));
      assertTrue(assertThrows(ExecutionException.class, () -> loop.get(20, TimeUnit.SECONDS)).getCause() instanceof LibraryChangedException);
    } finally {
      token.cancel();
      loop.cancel(true);
      ideServer.stop(0);
      agent.server.stop(0);
    }
  }

  /** The start hands its figures on: with the Gradle plug-in's timings its timeline is an INSTALL one of reason Startup (as uploaded),
   * and the metrics endpoint hears of the install and of a reload of the app, which then runs the new code. */
  @Test
  void theStartsTimingsMakeItsTimelineAnInstallAndItsInstallAndReloadsGoToTheMetrics() throws Exception {
    ChangeDetectionTest builds = new ChangeDetectionTest();
    builds.dir = dir;
    Path classes = Files.createDirectories(dir.resolve("classes"));
    builds.build(classes, 1_000_000L, "Price", "public int get() { return 1; }");
    long now = System.currentTimeMillis();
    Files.writeString(dir.resolve("timings.json"), "{\"allTimings\": [{\"type\": \"Total\", \"start\": " + (now - 2000) + ", \"finish\": " + now + "}]}");
    LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      received.add(exchange.getRequestHeaders().getFirst("x-amz-meta-installReason") + " " + new String(body, java.nio.charset.StandardCharsets.UTF_8));
      exchange.getResponseHeaders().add("ETag", "\"" + org.apache.commons.codec.digest.DigestUtils.md5Hex(body) + "\"");
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    java.util.Properties settings = new java.util.Properties();
    settings.setProperty("triggerFile", dir.resolve("trigger").toString());
    settings.setProperty("enablePreparingRestarts", "false"); // no restart readied in the background after the test
    settings.setProperty("metricsUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    settings.setProperty("timelineUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    AppLauncher launcher = launcher(settings, classes);
    launcher.license.email = "ada@example.com";
    AgentEndpoint agent = new AgentEndpoint(0, "com.example");
    try {
      launcher.startService();
      launcher.startReloading(AppLauncherTest.agentClient(agent), 28, new Dexer(new InProcessDexer()));
      launcher.onAgentConnected(new AgentConnection("com.example", launcher.errorMonitor, launcher.device, null), AppLauncherTest.agentClient(agent),
          new com.talnolio.jrebel.android.runtime.json.InitResult());
      builds.build(classes, 2_000_000L, "Price", "public int get() { return 2; }");
      Files.writeString(dir.resolve("trigger"), "");
      List<String> requests = new ArrayList<>();
      String request;
      while ((request = received.poll(20, TimeUnit.SECONDS)) != null && !request.contains("\"event\":\"Reloaded\"")) {
        requests.add(request);
      }
      assertTrue(request != null, requests.toString());
      assertTrue(requests.stream().anyMatch(upload -> upload.startsWith("Startup ") && upload.contains("Service Install")), requests.toString());
      assertTrue(requests.stream().anyMatch(batch -> batch.contains("\"event\":\"Application Installed\"")), requests.toString());
      assertEquals("{\"result\":\"2\"}", RequestServerTest.send(agent.port(), "PUT", "/eval", "{\"script\":\"app.Price.get()\"}").body());
    } finally {
      launcher.agentListeners.forEach(AgentListener::stop);
      launcher.metrics.close();
      server.stop(0);
      agent.server.stop(0);
    }
  }
}
