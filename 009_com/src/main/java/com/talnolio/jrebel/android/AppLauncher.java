package com.talnolio.jrebel.android;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.github.segmentio.AnalyticsClient;
import com.github.segmentio.Config;
import com.github.segmentio.models.Props;
import com.talnolio.jrebel.android.runtime.json.Report;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;
import com.talnolio.jrebel.android.util.layout.ProjectLayout;
import com.talnolio.jrebel.android.service.api.ServiceEndPoint;
import com.zt.jrebel.android.ide.spi.IdeEndpoint;
import com.zt.jrebel.android.ide.spi.json.Trigger;
import com.zt.jrebel.android.service.connection.AdbConnector;
import com.zt.jrebel.android.service.operation.reload.ApplicationRestartException;
import com.zt.jrebel.android.service.operation.reload.ServiceRestartException;
import com.zt.jrebel.android.service.test.LocalServiceEndpoint;
import com.zt.jrebel.android.service.test.sdk.endpoint.RunnerEndpoint;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.mime.TypedString;
import rx.Subscriber;

/**
 * The service once its settings, layout and license are checked: starts the app with JRebel on the device.
 */
public final class AppLauncher {
    private static final Logger log = LoggerFactory.getLogger(AppLauncher.class);

    public final ProjectPathSource paths;
    public final ProjectPaths2 runtimeLayout;
    public final ProjectLayout layout;
    public final DeviceSession device;
    public final BuildConfig settings;
    public final ArtifactVersion version;
    public final CompositeListener listener;
    public final License license;
    public final GradleTaskRunner gradle;
    public final Timeline timeline;
    public final Worker worker;
    public MetricsReporter metrics;
    public final ExecutionState state = new ExecutionState();
    public final AgentErrorMonitor errorMonitor;
    public final List<AgentListener> agentListeners = new CopyOnWriteArrayList<>();
    public IdeEndpoint ide;
    public RequestServer testServer;
    /** The service's HTTP API for the IDE (ServiceEndPoint), served when the IDE started it. */
    public RequestServer apiServer;
    public final TriggerFile triggers;
    public ScheduledFuture<?> testRunnerPings;
    private DebuggerAttachNotifier debuggerAttach;

    public AppLauncher(ProjectPathSource paths, ProjectPaths2 runtimeLayout, ProjectLayout layout, DeviceSession device,
                       BuildConfig settings, ArtifactVersion version, CompositeListener listener, License license,
                       GradleTaskRunner gradle, Timeline timeline, Worker worker) {
        this.paths = paths;
        this.runtimeLayout = runtimeLayout;
        this.layout = layout;
        this.device = device;
        this.settings = settings;
        this.version = version;
        this.listener = listener;
        this.license = license;
        this.gradle = gradle;
        this.timeline = timeline;
        this.worker = worker;
        this.errorMonitor = new AgentErrorMonitor(device, listener);
        this.triggers = new TriggerFile(settings.triggerFile);
    }

    /** A client of a Retrofit-annotated endpoint served on this machine's port. */
    static <T> T localEndpoint(Class<T> type, int port) {
        return new RestAdapter.Builder().setEndpoint("http://127.0.0.1:" + port).build().create(type);
    }

    public void startService() {
        if (settings.metricsUrl != null && !Boolean.FALSE.equals(settings.enableMetrics)) {
            Props props = new Props();
            new SystemInfoEnricher(version).enrich(props);
            new UserInfoEnricher(license).enrich(props);
            metrics = new MetricsReporter(new AnalyticsClientWrapper(new AnalyticsClient("jr-android", new Config().setHost(settings.metricsUrl))),
                error -> log.debug("Unexpected error:", error), license.uid, props);
            metrics.start();
            listener.addListener(new MetricsListener(metrics, state));
            Runtime.getRuntime().addShutdownHook(new Thread(metrics::close));
        }
        TimelineUploader uploader = null;
        if (settings.sendTimeline && settings.timelineUrl != null) {
            uploader = new TimelineUploader(new S3Uploader(AmazonS3ClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(settings.timelineUrl, "us-east-1")).withPathStyleAccessEnabled(true)
                .withCredentials(new AWSStaticCredentialsProvider(new AnonymousAWSCredentials())).build(), "jr-android"),
                Executors.newSingleThreadExecutor(), license.email, version.version, new TimelineCounts(),
                runtimeLayout.cacheDir().resolve("timeline-counts.json"));
        }
        listener.addListener(new TimelineReportTask(timeline, settings.showTimeline, settings.enableAnonymousTimeline,
            runtimeLayout.secondary, state, uploader));
        if (settings.ideCommunicationPort != null) {
            ide = localEndpoint(IdeEndpoint.class, settings.ideCommunicationPort);
            if (settings.ideNotifyCrashes) {
                listener.addListener(new CrashNotifier(ide));
            }
            startApiServer();
        }
        if (settings.testConfig.testRunnerPort != null) {
            startTestService(localEndpoint(RunnerEndpoint.class, settings.testConfig.testRunnerPort));
        }
        if (layout.getTimingsFile() != null) {
            TimelineUtils.applyTimings(layout.getTimingsFile(), state, worker);
        }
        startApp();
    }

    /** Starts the app with JRebel: at the service's start, and again when a reload needs the app restarted. */
    private void startApp() {
        log.info("Starting {} ({}) on device {}", layout.getApplicationId(), layout.getApplicationVariant(), device.spec.target);
        try {
            connect();
        } catch (Exception e) {
            log.error("Could not start the app with JRebel: {}", e.toString());
            listener.onFailure(e);
        }
    }

    /**
     * Connects to the agent in the app: if it is missing or outdated, builds the APK with the agent from the app's APK,
     * signs and installs it; then starts the app and forwards the agent's port.
     */
    public ConnectionResult connect() throws IOException {
        int apiLevel = Adb.getApiLevel(device);
        Path buildTools = layout.getBuildToolsDir();
        Dexer dexer = DexerFactory.create(new AppContext(buildTools), settings);
        BootStubGenerator shell = new BootStubGenerator(new TempDirectory(runtimeLayout.workDir()),
            apiLevel >= 21 ? VmType.Art : VmType.Dalvik, new TempDirectory(paths.getAgentArchive()), null,
            dexer, !settings.keepWorkFiles);
        Files.createDirectories(runtimeLayout.workDir());
        ApkBuilder builder = new ApkBuilder(device, layout, layout.getProjectRoot(), runtimeLayout,
            new ResourcePair(SignerFactory.createSigner(layout), buildTools.resolve("zipalign").toFile()), () -> version.version,
            new ManifestOptions(settings.agentConfig.logInConsole, runtimeLayout), new BuildTarget(device, layout.getApplicationId(), null),
            state.timer, true, shell, new AgentProfile(), new DexSettings(), settings.agentConfig);
        ConnectRequest request = new ConnectRequest(worker, apiLevel, false, false);
        ConnectionResult result = new AdbConnector(device, settings.agentConfig, layout.getApplicationId(), () -> version.version, builder,
            state, errorMonitor, timeline).connect(request);
        state.installed = request.isAgentInstalled();
        startReloading(result.client, apiLevel, dexer);
        onAgentConnected(new AgentConnection(layout.getApplicationId(), errorMonitor, device, null), result.client, result.initResult);
        return result;
    }

    /**
     * Loads the app's classes and resources into the agent (the APK holds only the agent and the shell), instrumented and dexed
     * here; with a trigger file set or the IDE's API served, the reload loop that waits on them is then started by the agent's start.
     */
    void startReloading(AgentClient client, int apiLevel, Dexer dexer) throws IOException {
        ResourceSet resources = ResourceSetFactory.create(layout, settings.extraOptions, new ProjectOptions(layout.getApplicationVariant(), null), null);
        AppRuntime runtime = new AppRuntime(timeline, Executors.newSingleThreadExecutor(), apiLevel, resources);
        runtime.agent = client;
        runtime.dexFiles = dexer;
        runtime.dumper = settings.classDump;
        runtime.dumpDir = runtimeLayout.dumpDir();
        runtime.deleteTempFiles = !settings.keepWorkFiles;
        runtime.reloadDirectoryFactory = new ReloadDirectoryFactory(Files.createDirectories(runtimeLayout.workDir()));
        runtime.reloadWorkDirectory = new ReloadWorkDirectory(runtimeLayout.cacheDir());
        AgentLoadStats stats = state.report;
        BundleManager primary = new BundleManager(runtime, new CachedMetadata(layout.getApplicationId()), stats);
        RestartCoordinator restarts = new RestartCoordinator(runtime, primary, MetadataFactory.getDefault(),
            new BundleManager(runtime, new CachedMetadata(layout.getApplicationId()), new AgentLoadStats()), stats, listener);
        AndroidResourceManager androidResources = new AndroidResourceManager(runtime, new ResourceChecksumState(), stats);
        ClassPathResourceManager classPathResources = new ClassPathResourceManager(runtime, new ResourceChecksumState(), stats);
        Uploader loader = new Uploader(runtime, new Report(), "load", stats, false);
        CompletableFuture<Void> instrumented = new CompletableFuture<>();
        restarts.processChanges(new Subscriber<ClassUpload>() {
            public void onNext(ClassUpload upload) {
                loader.upload(upload);
            }

            public void onError(Throwable e) {
                instrumented.completeExceptionally(e);
            }

            public void onCompleted() {
                instrumented.complete(null);
            }
        }, new AtomicBoolean());
        try {
            instrumented.get();
            new ResourceUpToDateCheck(androidResources, timeline).check(CompletableFuture.completedFuture(loader));
            new ResourceUpToDateCheck(classPathResources, timeline).check(CompletableFuture.completedFuture(loader));
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException("Could not load the app's classes", e);
        }
        loader.commit();
        if (settings.triggerFile != null || apiServer != null) {
            ResourceChecksumState manifests = new ResourceChecksumState();
            AdlerChecksumTracker manifestChecksums = manifests.snapshot();
            ManifestWatcher.watchManifest(resources, manifestChecksums);
            manifests.restore(manifestChecksums);
            ServiceReloader reloader = new ServiceReloader(runtime,
                primary.getSessionState(), triggers, listener, new LayoutConfig(layout, 0),
                LibrariesChecksum.create(resources.libraries, settings.extraOptions), new ManifestWatcher(runtime, manifests, listener),
                androidResources, classPathResources, Boolean.TRUE.equals(settings.enablePreparingRestarts) ? restarts : null, false,
                gradle, gradle != null, settings.serviceId, state.counters, ide, layout.getTimingsFile());
            // a reload that needs the app restarted starts it again, whose start runs the next loop; one that needs the
            // service restarted ends it with its reason, as the service's start does
            agentListeners.add(new CancellableExecutorTask(Executors.newSingleThreadExecutor(), token -> {
                try {
                    reloader.run(token);
                } catch (ApplicationRestartException e) {
                    agentListeners.clear();
                    startApp();
                } catch (ServiceRestartException e) {
                    log.error("JRebel for Android terminated: {}", e.getMessage());
                    System.exit(1);
                }
            }));
        }
    }

    /** Serves the IDE's calls (Apply Changes' trigger, stop) and tells the IDE the port. */
    private void startApiServer() {
        apiServer = new RequestServer(0, HandlerFactory.create(new ServiceEndPoint() {
            public Void triggerReload(boolean restart, Trigger trigger) {
                triggers.request(restart, trigger);
                return null;
            }

            public Void stop(TypedString reason) {
                log.info("Stopping: {}", new String(reason.getBytes(), StandardCharsets.UTF_8));
                new Thread(() -> System.exit(0)).start();
                return null;
            }
        }));
        try {
            apiServer.start();
        } catch (IOException e) {
            throw new IllegalStateException("Could not start the service's HTTP server", e);
        }
        ide.notifyServiceInfo(settings.serviceId, (int) ProcessHandle.current().pid(), apiServer.getListeningPort());
    }

    /** Serves the test runner's calls (/runTests, /eval) and tells the runner where; the service halts if the runner is gone. */
    private void startTestService(RunnerEndpoint runner) {
        LocalServiceEndpoint endpoint = new LocalServiceEndpoint(errorMonitor);
        listener.addListener(endpoint);
        testServer = new RequestServer(0, HandlerFactory.create(endpoint));
        try {
            testServer.start();
        } catch (IOException e) {
            throw new IllegalStateException("Could not start the service's HTTP server", e);
        }
        runner.init(URI.create("http://127.0.0.1:" + testServer.getListeningPort()));
        testRunnerPings = Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(new TestRunnerPinger(runner), 5, 5, TimeUnit.SECONDS);
    }

    /** The agent in the app answered its init: the agent's listeners and the service's listeners learn of it; the start ends. */
    public void onAgentConnected(AgentConnection connection, AgentClient client, com.talnolio.jrebel.android.runtime.json.InitResult init) {
        errorMonitor.setErrorReportPath(init.errorReportPath);
        connection.agentClient = client;
        connection.start(init);
        if (settings.attachDebugger && ide != null) {
            // one notifier for the service: an app restarted after a reload gets the debugger attached to its new process only
            if (debuggerAttach == null) {
                debuggerAttach = new DebuggerAttachNotifier(ide, connection);
                listener.addListener(debuggerAttach);
            }
            debuggerAttach.start(init);
        }
        listener.onBuild(client);
        // the start ends here: the IDE attaches its debugger, the install timeline is written; then the reload loop starts
        listener.onStop();
        for (AgentListener agentListener : agentListeners) {
            agentListener.start(init);
        }
    }
}
