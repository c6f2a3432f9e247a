/*
 * Receives callbacks from running services and turns them into IDE state changes, notifications,
 * crash-aid deadlines and metrics. Most calls look the service up by id in the project's
 * RunningServicesManager. A known service is acted on, an id the manager reports as removed is
 * ignored, and any other id throws IllegalStateException. notifyServiceInfo builds the HTTP client
 * through which the IDE talks back to a service. notifyServiceProgress advances the service's
 * progress state and counts a reload when a non-warmup service becomes READY.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.net.NetUtils;
import com.talnolio.jrebel.android.service.api.ServiceEndPoint;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.project.JRebelProjectComponent;
import com.talnolio.jrebel.android.studio.services.RunningServicesManager;
import com.zt.jrebel.android.ide.spi.ApplyChangesProgressState;
import com.zt.jrebel.android.ide.spi.IdeEndpoint;
import com.zt.jrebel.android.ide.spi.json.IdeMessageData;
import com.zt.jrebel.android.ide.spi.json.LinkHandler;
import com.zt.jrebel.android.ide.spi.json.Tooltip;
import com.zt.jrebel.android.metrics.IdeMetrics;
import com.zt.jrebel.android.studio.compat.SyncRequiredException;

import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.mime.TypedString;

/**
 * This class is responsible for receiving events from services.
 */
public class ServiceEventHandler implements IdeEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceEventHandler.class);

    /**
     * Passed to ShowLimiter to limit the incremental-javac-disabled message; ShowCondition defines
     * what its value means.
     */
    private static final ShowCondition THROTTLE_INTERVAL = ShowCondition.of(7L);

    private final Project project;
    private final ServiceManagerComponent serviceManager;
    private final RunningServicesManager runningServices;

    /**
     * The service manager and its running-services registry are fetched once, so the project
     * component must already provide them when this handler is built.
     */
    ServiceEventHandler(Project project) {
        this.project = project;
        this.serviceManager = JRebelProjectComponent.getServiceManagerComponent(project);
        this.runningServices = serviceManager.getServicesManager();
    }

    @Override
    public Void notifyGradleFailure(String serviceId, boolean mainProject, String buildTask, TypedString errorMessage) {
        // The module is marked first, then the service is set to READY, and only then is the
        // failure reported. For a non-warmup service, READY also increments ReloadCounter. An
        // unknown id that was never removed throws at the READY step.
        setLastHeardModule(serviceId);
        notifyServiceProgress(serviceId, ServiceProgress.READY);
        withService(serviceId, serviceInfo -> {
            reportGradleFailure(errorMessage, mainProject, buildTask, serviceInfo);
        });
        return null;
    }

    @Override
    public Void notifyApplicationCrash(String serviceId) {
        setLastHeardModule(serviceId);
        // A crash lets the service's mode decide, through maybeShowDialog, whether to show its
        // dialog.
        withService(serviceId, ServiceEventHandler.this::onAppStarted);
        return null;
    }

    @Override
    public Void notifyGradleStarted(String serviceId) {
        // No service lookup happens here; the id goes straight to the project's event listener.
        JRebelProjectComponent
                .getEventListener(ServiceEventHandler.this.project)
                .onEvent(serviceId);
        return null;
    }

    @Override
    public Void notifyGradleFinished(String serviceId, boolean success) {
        // Only a successful build sets the build failure deadline, while the listener hears both
        // outcomes.
        if (success) {
            withService(serviceId, ServiceEventHandler.this::onAppStopped);
        }
        JRebelProjectComponent
                .getEventListener(ServiceEventHandler.this.project)
                .onEvent(serviceId, success);
        return null;
    }

    @Override
    public Void notifyServiceProgress(String serviceId, ServiceProgress progress) {
        Optional<ServiceInfo> service = runningServices.getService(serviceId);
        if (service.isPresent()) {
            service.get().getInvokedService().getServiceProgressStatus().onStateChanged(progress);
            // Reloads are counted on READY, so a failure reported through notifyGradleFailure
            // counts too, while warmup services never count.
            if (progress == ServiceProgress.READY && !service.get().isWarmup()) {
                ReloadCounter.increment();
            }
        } else {
            // Events that arrive after a service was removed are dropped, while an id that was
            // never registered is an error.
            if (!runningServices.wasRemoved(serviceId)) {
                throw new IllegalStateException("Service with id " + serviceId + " does not exist.");
            }
        }
        return null;
    }

    @Override
    public Void stopServiceByPid(int pid) {
        // The lookup can miss a service that has not yet sent notifyServiceInfo, which is where
        // its PID is attached. Any Throwable from stopping is reported, not rethrown.
        Optional<ServiceInfo> service = runningServices.findServiceByPid(pid);
        if (service.isPresent()) {
            try {
                service.get().stop2("Killed by new service.");
            } catch (Throwable e) {
                ErrorReporter.handleUncaught(project, e);
            }
        } else {
            LOG.debug("No running service found by PID {}. This can also mean that the service has not yet reported its PID", pid);
        }
        return null;
    }

    @Override
    public Void notifyServiceInfo(String serviceId, final int pid, final int port) {
        Optional<ServiceInfo> serviceInfo = runningServices.getService(serviceId);
        if (serviceInfo.isPresent()) {
            ServiceInfo service = serviceInfo.get();
            try {
                // Each service gets a fresh client with no proxy, because the service listens on
                // the loopback address. It has a one-second connect timeout and three-second read
                // and write timeouts.
                OkHttpClient client = new OkHttpClient();
                client.setProxy(Proxy.NO_PROXY); // disable proxy when connecting to service
                client.setConnectTimeout(1L, TimeUnit.SECONDS);
                client.setReadTimeout(3L, TimeUnit.SECONDS);
                client.setWriteTimeout(3L, TimeUnit.SECONDS);
                URI serviceUri = new URIBuilder()
                        .setScheme("http")
                        .setHost(NetUtils.getLoopbackAddress().getHostAddress())
                        .setPort(port)
                        .build();
                LOG.debug("Connecting to service at {}", serviceUri);

                RestAdapter.Builder adapterBuilder = new RestAdapter.Builder()
                        .setEndpoint(serviceUri.toString());
                adapterBuilder.setClient(new OkClient(client));
                // Retrofit's BASIC-level request and response lines go to the ServiceEndPoint
                // logger at debug level.
                adapterBuilder.setLog(new RestAdapter.Log() {
                    final Logger logger = LoggerFactory.getLogger(ServiceEndPoint.class);

                    @Override
                    public void log(String s) {
                        logger.debug(s);
                    }
                });
                adapterBuilder.setLogLevel(RestAdapter.LogLevel.BASIC);
                ServiceEndPoint servicePort = adapterBuilder
                        .build()
                        .create(ServiceEndPoint.class);
                // The endpoint and PID are attached before progress moves on, so the service
                // carries them by the time its state changes.
                service.setRuntimeServiceInfo(new LateRunningServiceInfo(servicePort, pid));

                // moving to next progress
                if (service.isWarmup()) {
                    notifyServiceProgress(serviceId, ServiceProgress.WARMING_UP);
                } else {
                    notifyServiceProgress(serviceId, ServiceProgress.STARTING_UP);
                }
            } catch (URISyntaxException e) {
                ErrorReporter.handleUncaught(project, e);
            }
        } else {
            if (!runningServices.wasRemoved(serviceId)) {
                throw new IllegalStateException("Service with id " + serviceId + " does not exist.");
            }
        }
        return null;
    }

    @Override
    public Void notifyAppUninstallApproval(String serviceId, boolean shouldAsk, TypedString reason) {
        String uninstallMessage = bodyToString(reason);
        LOG.debug("Service {} asked to uninstall app due to {}", serviceId, uninstallMessage);
        serviceManager.requestUninstallApproval(serviceId, shouldAsk, uninstallMessage);
        return null;
    }

    @Override
    public Void notifyCrash(String serviceId, TypedString errorMessage) {
        LOG.debug("notifyCrash event received via http:");
        // A warmup service is failed before the crash notification is shown, and other services
        // are not touched here.
        stopRunningService(serviceId);
        setLastHeardModule(serviceId);
        NotificationsImpl.showCrashNotification(project, bodyToString(errorMessage));
        return null;
    }

    @Override
    public Void notifyFailure(String serviceId, boolean failed, IdeMessageData data) {
        LOG.debug("notifyFailure event received via http:");
        // A warmup service is failed only when failed is false, and the error is reported in both
        // cases.
        if (!failed) {
            stopRunningService(serviceId);
        }
        setLastHeardModule(serviceId);
        withService(serviceId, service -> reportUnexpectedError(data, service));
        return null;
    }

    @Override
    public Void eventLog(TypedString errorMessage) {
        LOG.debug("eventLog event received via http:");
        NotificationsImpl.showInfo(project, bodyToString(errorMessage));
        return null;
    }

    @Override
    public Void attachDebugger(int debuggerPort, String applicationId) {
        LOG.debug("attachDebugger event received via http");
        DeviceDebugLauncher.scheduleDebuggerLaunch(ServiceEventHandler.this.project, applicationId, debuggerPort);
        return null;
    }

    @Override
    public Void showTooltip(String serviceId, Tooltip tooltip) {
        final Optional<ServiceInfo> serviceInfoOpt = runningServices.getService(serviceId);
        if (serviceInfoOpt.isPresent()) {
            // The balloon is shown later on the UI thread, and the Optional is passed on already
            // known to be present.
            ApplicationManager.getApplication().invokeLater(() -> {
                showServiceTooltip(serviceInfoOpt, tooltip);
            });
        } else {
            if (!runningServices.wasRemoved(serviceId)) {
                throw new IllegalStateException("Service with id " + serviceId + " does not exist.");
            }
        }
        return null;
    }

    @Override
    public Void unknownAnnotationProcessors(TypedString processorsBody) {
        final String processorsList = bodyToString(processorsBody);
        // Names are split on commas without trimming each one, so "a, b" yields "a" and " b".
        final String[] processorNames = processorsList.trim().split(",");
        // The notification and the metric happen only when shouldWarn agrees, based on the current
        // time and the project's stored properties.
        if (AnnotationProcessorWarnings.shouldWarn(
                processorNames,
                TimeProvider.getDefault(),
                PropertiesComponent.getInstance(project)
        )) {
            LOG.debug("unknown annotation processors event received via http:");
            String processorNamesList = Messages.TrialMessages.AnnotationProcessorMessages.buildList(processorNames);
            // The callback receives this handler and the names, so a successful feedback report
            // can record them.
            NotificationsImpl.showNotificationWithLink(project, LinkHandler.FEEDBACK, FeedbackReason.UNKNOWN_ANNOTATION_PROCESSOR,
                    "Incremental javac disabled!",
                    "<html>Builds will be slower. Unknown annotation processors found. " +
                            "<a href=''>Send us your logs</a> so we can add support.</html>",
                    processorNamesList,
                    new UnknownProcessorsCallback(this, processorNames));

            //-- collect metric
            final IdeMetrics ideMetrics = JRebelApplicationComponent.getMetricsComponent().getMetricsOrNull();
            if (ideMetrics != null) {
                ideMetrics.reportUnknownAnnotationProcessors(processorNames);
            }
        }
        return null;
    }

    @Override
    public Void incrementalJavacDisabled(TypedString incJavacDisabledMessage) {
        // The key includes the project's location hash because the store is the application-wide
        // PropertiesComponent, which gives each project its own limit.
        final String key = "JRebelAndroidPlugin.IncJavacDisabledThrottle." + project.getLocationHash();
        new ShowLimiter(
                new IdePropertyStore(PropertiesComponent.getInstance())
        ).runIfAllowed(key, THROTTLE_INTERVAL, () -> showAppMessage(incJavacDisabledMessage));
        return null;
    }

    @Override
    public Void desugarNonIncremental() {
        final String key = "JRebelAndroidPlugin.DesugarNonIncrementalThrottle." + project.getLocationHash();
        // Uses the same per-project key scheme, with the limit given as the plain number 3 rather
        // than a ShowCondition.
        new ShowLimiter(
                new IdePropertyStore(PropertiesComponent.getInstance())
        ).runIfAllowed(key, 3, this::showRestartPrompt);
        return null;
    }

    @Override
    public Void beforePotentialAppRunCrash(String serviceId) {
        // Both pre-crash hooks set a crash-aid deadline on the service's mode and differ only in
        // the trigger they pass.
        withService(serviceId, this::reportRunCrash);
        return null;
    }

    @Override
    public Void beforePotentialAppApplyChangesCrash(String serviceId) {
        withService(serviceId, this::reportApplyChangesCrash);
        return null;
    }

    private void stopRunningService(String serviceId) {
        // Only warmup services pass the filter, so the cast runs only for them and a non-warmup
        // service is left as it is.
        runningServices.getService(serviceId)
                .filter(ServiceInfo::isWarmup)
                .map(ServiceEventHandler::castToService)
                .ifPresent(WarmupServiceInfo::failWarmup);
    }

    private void setLastHeardModule(String serviceId) {
        // A SyncRequiredException shows the Gradle sync notification. Any other failure is logged
        // and reported but never rethrown, so callers carry on with their own handling.
        try {
            Optional<ServiceInfo> info = runningServices.getService(serviceId);
            if (info.isPresent()) {
                try {
                    FeedbackLogs.markLastRanModule(info.get().getInvokedService().getModule());
                } catch (SyncRequiredException e) {
                    NotificationsImpl.showGradleSyncFailed(project);
                }
            }
        } catch (Exception e) {
            LOG.error("Unexpected exception when setting the last heard module");
            ErrorReporter.handleUncaught(project, e);
        }
    }

    private void withService(String serviceId, Consumer<ServiceInfo> serviceConsumer) {
        Optional<ServiceInfo> service = runningServices.getService(serviceId);
        if (service.isPresent()) {
            serviceConsumer.accept(service.get());
        } else {
            // Follows the same rule as the other lookups: a removed service is skipped silently
            // and an unknown one throws.
            if (!runningServices.wasRemoved(serviceId)) {
                throw new IllegalStateException("Unknown service with id=" + serviceId);
            }
        }
    }

    private static String bodyToString(TypedString errorMessage) {
        String bodyString;
        try {
            // UTF-8 is a charset every Java platform must support, so the default-charset fallback
            // is not expected to run.
            bodyString = new String(errorMessage.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            bodyString = new String(errorMessage.getBytes());
        }
        return bodyString;
    }

    private static WarmupServiceInfo castToService(ServiceInfo serviceInfo) {
        return (WarmupServiceInfo) serviceInfo;
    }

    private void reportApplyChangesCrash(ServiceInfo service) {
        service.getMode().setDeadline(project, FirstCrashAid.CrashAidTrigger.ApplyChangesApplicationCrash);
    }

    private void reportRunCrash(ServiceInfo service) {
        service.getMode().setDeadline(project, FirstCrashAid.CrashAidTrigger.RunApplicationCrash);
    }

    private void showRestartPrompt() {
        NotificationsImpl.showDesugarNonIncremental(project);
    }

    private void showAppMessage(TypedString body) {
        NotificationsImpl.showIncrementalCompileDisabled(project, bodyToString(body));
    }

    /**
     * Calls get() without a check, because showTooltip schedules this only after confirming the
     * service is present.
     */
    private void showServiceTooltip(Optional<ServiceInfo> service, Tooltip tooltip) {
        final ServiceInfo serviceInfo = service.get();
        final Project project = ServiceEventHandler.this.project;
        ToolWindowNotifier.showTooltipBalloon(project, serviceInfo, tooltip);
    }

    private void reportUnexpectedError(IdeMessageData data, ServiceInfo service) {
        // A body containing "Gradle build failed" becomes a notification only for a non-warmup
        // service whose mode declines to show its own dialog. Any other body is always notified.
        if (data.body.contains("Gradle build failed")) {
            if (service.isWarmup()) {
                return;
            }
            if (service.getMode().tryShowDialog(project, FirstCrashAid.CrashAidTrigger.GradleBuildFailure)) {
                return;
            }
        }
        NotificationsImpl.showNotification(project, data.handler, FeedbackReason.UNEXPECTED_ERROR, data.title, data.body);
    }

    private void onAppStopped(ServiceInfo serviceInfo) {
        serviceInfo.getMode().setBuildFailureDeadline(project);
    }

    private void onAppStarted(ServiceInfo serviceInfo) {
        serviceInfo.getMode().maybeShowDialog(project);
    }

    private void reportGradleFailure(TypedString errorMessage, boolean mainProject, String buildTask, ServiceInfo serviceInfo) {
        // Warmup services skip the build error report, but every service's mode still gets the
        // build task, which is null when it comes from the short notifyGradleFailure.
        if (!serviceInfo.isWarmup()) {
            final GradleBuildErrorComponent component = project.getComponent(GradleBuildErrorComponent.class);
            component.reportGradleBuildError(bodyToString(errorMessage), mainProject);
        }
        final FirstCrashAid mode = serviceInfo.getMode();
        mode.selectTaskGroup(buildTask);
    }

    // The calls of the service's reload loop (009)

    @Override
    public Void notifyGradleReloadProgress(String serviceId, ApplyChangesProgressState state) {
        // STARTED and JRA_RELOADING map to APPLYING_CHANGES. Every other state maps to READY,
        // which counts a reload for a non-warmup service.
        return notifyServiceProgress(serviceId, state == ApplyChangesProgressState.STARTED || state == ApplyChangesProgressState.JRA_RELOADING
                ? ServiceProgress.APPLYING_CHANGES : ServiceProgress.READY);
    }

    @Override
    public Void notifyGradleFailure(String serviceId, String failure) {
        // The short form is treated as a main-project failure with no build task.
        return notifyGradleFailure(serviceId, true, null, new TypedString(failure));
    }

    @Override
    public Void notifyCrash(String report) {
        // Unlike the per-service notifyCrash, this shows the report without a service lookup or
        // warmup handling.
        NotificationsImpl.showCrashNotification(project, report);
        return null;
    }

    @Override
    public Void notifyLicenseLimitation(String details) {
        NotificationsImpl.showErrorNotification(project, details, "JRebel for Android stopped");
        return null;
    }

    /**
     * Lets UnknownProcessorsCallback reach the project through a package-level static rather than
     * a public getter.
     */
    static Project getProject(ServiceEventHandler handler) {
        return handler.project;
    }
}
