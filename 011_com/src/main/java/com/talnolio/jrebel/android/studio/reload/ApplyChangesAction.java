/*
 * IDE action that applies code changes to a running app, or falls back to starting the plugin when
 * nothing suitable is running. actionPerformed drops repeated events, resolves a module from the
 * selected run configuration or from the single running service, and picks the newest running
 * service for that module. If that service is ready, it may clear logcat, then records the
 * trigger, checks that the module is a Gradle project, saves open documents and sends a reload
 * over the service's endpoint. A service that vanished or a network failure drops through to the
 * start path, while any other error goes to the error reporter.
 */
package com.talnolio.jrebel.android.studio.reload;

import com.android.tools.idea.logcat.AndroidLogcatService;
import com.android.tools.idea.logcat.AndroidLogcatView;
import com.android.tools.idea.monitor.AndroidToolWindowFactory;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.zt.jrebel.android.ide.spi.json.Trigger;
import com.talnolio.jrebel.android.studio.JRebelAndroidRunner;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.ErrorReporter;
import com.talnolio.jrebel.android.studio.ReloadTrigger;
import com.talnolio.jrebel.android.studio.Notifier;
import com.talnolio.jrebel.android.studio.ModuleResolver;
import com.talnolio.jrebel.android.studio.JRebelRunner;
import com.talnolio.jrebel.android.studio.ToolbarAction;
import com.talnolio.jrebel.android.studio.ReloadSource;
import com.talnolio.jrebel.android.studio.LateRunningServiceInfo;
import com.talnolio.jrebel.android.studio.ServiceInfo;
import com.talnolio.jrebel.android.studio.NotificationsImpl;
import com.talnolio.jrebel.android.studio.FeedbackLogs;
import com.talnolio.jrebel.android.studio.project.JRebelProjectComponent;
import com.talnolio.jrebel.android.studio.services.RunningServicesManager;
import com.zt.jrebel.android.metrics.IdeMetrics;
import com.zt.jrebel.android.studio.compat.SyncRequiredException;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class ApplyChangesAction extends AnAction {

  private static final Logger logger = LoggerFactory.getLogger(ApplyChangesAction.class);

  public static final String RELOAD_ACTION_ID = "JRebelAndroidApplyChanges";

  /**
   * Epoch millis of the last handled event. It starts at 0, so the first event always passes the
   * check below.
   */
  private long lastActionTime;

  @Override
  public void actionPerformed(AnActionEvent event) {
    long thisActionTime = System.currentTimeMillis();
    long timeDiff = thisActionTime - lastActionTime;
    // Example: events at 1000 and 1300 ms differ by 300, so the second is dropped and
    // lastActionTime stays 1000; an event at 1600 then passes. Math.abs also drops an event when
    // the clock has moved back by less than 500 ms.
    if (Math.abs(timeDiff) < 500) {
      logger.debug("Skip handling event as it came only {} ms after the last one.", timeDiff);
      return;
    } else {
      lastActionTime = thisActionTime;
    }

    boolean keyboardTriggered = isKeyboardTriggered(event);
    Project project = event.getProject();
    RunningServicesManager runningServices = JRebelProjectComponent.getServiceManagerComponent(project).getServicesManager();
    try {
      Module runModule = findRunModule(project);
      // Without a module there is nothing to reload or start. The user gets the could-not-start
      // notice, and if metrics exist the missing run config is tracked under the shortcut or
      // button label.
      if (runModule == null) {
        NotificationsImpl.showCouldNotStart(project);
        IdeMetrics metrics = JRebelApplicationComponent.getMetricsComponent().getMetricsOrNull();
        if (metrics != null) {
          metrics.trackMissingRunConfig(keyboardTriggered ? ReloadSource.RELOAD_SHORTCUT.getLabel() : ReloadSource.RELOAD_BUTTON.getLabel());
        }
        logger.warn("No Android run configuration selected for running");
        return;
      }

      try {
        // Recorded before the service lookup, so the feedback logs name this module even when
        // applying fails.
        FeedbackLogs.markLastRanModule(runModule);

        // Of the services running this module and application id, the one with the latest start
        // time wins. When there are none, control falls through to the start path below.
        Optional<ServiceInfo> mayService = runningServices.findServices(runModule, JRebelRunner.getApplicationId(runModule))
          .stream()
          .max(Comparator.comparingLong(ApplyChangesAction::getStartTime));
        if (mayService.isPresent()) {
          ServiceInfo service = mayService.get();
          // A service that has not yet reported its runtime info cannot take a reload. The user is
          // told, and nothing is started either.
          if (!service.isReady()) {
            logger.debug("Service is still in the middle of a startup process and has not yet reported its runtime info. Cannot yet apply changes but maybe in a second or so.");
            NotificationsImpl.showCannotApplyChanges(project);
            return;
          }

          logger.info("Applying changes for project \"{}\".", project.getBasePath());

          // The clearing is queued on the UI thread with invokeLater, so it can run after the
          // reload below has been sent.
          if (JRebelRunner.clearLogcatBeforeRun) {
            ApplicationManager.getApplication().invokeLater(new Runnable() {
              @Override
              public void run() {
                ToolWindow logcatWindow = ToolWindowManager.getInstance(project).getToolWindow(AndroidToolWindowFactory.getToolWindowId());
                if (logcatWindow != null) {
                  // clearLogcat is called once for each content that carries a logcat view, and
                  // only when a global device is set.
                  for (Content content : logcatWindow.getContentManager().getContents()) {
                    AndroidLogcatView logcatView = content.getUserData(AndroidLogcatView.ANDROID_LOGCAT_VIEW_KEY);
                    if (logcatView != null && JRebelAndroidRunner.GlobalDevice != null)
                      AndroidLogcatService.getInstance().clearLogcat(JRebelAndroidRunner.GlobalDevice, project);
                  }
                }
              }
            });
          }

          // sendReload later reads the current trigger back from ReloadTrigger and falls back to
          // an external trigger when none is set.
          ReloadTrigger.record(keyboardTriggered ? ReloadSource.RELOAD_SHORTCUT : ReloadSource.RELOAD_BUTTON, thisActionTime);
          verifyAndApply(runningServices, service);
          // Returning here skips the start path; after a service is found, only the exceptions
          // caught below lead to it.
          return;
        }
      } catch (StartNeededInsteadException e) {
        // The service went away between the lookup and the send, so control falls through to
        // starting instead.
        logger.debug("The existing service for module {} has stopped while the IDE prepares for apply changes. Offering to start instead.");
      } catch (ServiceConnectException e) {
        // A network failure reaching the service is only logged and also falls through to
        // starting.
        logger.debug("Could not apply changes:", e);
      } catch (SyncRequiredException e) {
        // A required Gradle sync ends the action: the sync-failed notice is shown and nothing is
        // started.
        NotificationsImpl.showGradleSyncFailed(project);
        return;
      }

      logger.info("Starting JRebel for Android.");

      // The start path records a ToolbarAction source instead of a ReloadSource.
      ReloadTrigger.record(keyboardTriggered ? ToolbarAction.RELOAD_SHORTCUT : ToolbarAction.RELOAD_BUTTON, thisActionTime);
      notifyStarting();
    } catch (Throwable e) {
      // Any Throwable ends up here, including the IllegalStateException thrown for multi-module
      // run configurations and for non-Gradle projects.
      ErrorReporter.handleUncaught(project, e);
    }
  }

  /**
   * Prefers the selected run configuration when it is an Android one, and otherwise uses the
   * module of the service returned by getSingleService. Returns null when neither gives a module,
   * and throws when the configuration maps to more than one module.
   */
  private static Module findRunModule(Project project) {
    if (project == null) {
      logger.debug("the project is null when getting module for selected Android run config");
      return null;
    }
    RunManager runManager = RunManager.getInstance(project);
    RunnerAndConfigurationSettings selected = runManager.getSelectedConfiguration();
    logger.debug("Selected run config is {}", selected);

    RunConfiguration runConfig = selected != null ? selected.getConfiguration() : null;

    if (runConfig == null || !ModuleResolver.getInstance().isAndroidRunConfig(runConfig)) {
      Optional<ServiceInfo> mayService =
        JRebelProjectComponent.getServiceManagerComponent(project).getServicesManager().getSingleService();

      if (!mayService.isPresent()) {

        logger.debug("No single running service to trigger apply changes on is found");

        return null;

      } else {
        logger.debug(
            "Found a single running service for module {}",
            mayService.get().getInvokedService().getModule());
        return mayService.get().getInvokedService().getModule();
      }
    }

    Module[] modules = ModuleResolver.getInstance().getModules(runConfig);

    logger.debug("Configuration {} is related to modules: {}", runConfig, Arrays.toString(modules));

    // Example: two modules throw instead of picking one, and zero modules return null, which leads
    // to the could-not-start notice.
    if (modules.length == 1) {
      logger.debug("Found 1 single module configuration");
      return modules[0];
    } else if (modules.length > 1) {
      throw new IllegalStateException("JRebel for Android does not support multi module run configurations.");
    } else {
      logger.debug("Did not find a suitable module for the run configuration");
      return null;
    }
  }

  /**
   * Only a KeyEvent counts as the shortcut. Anything else, including a null input event, counts as
   * the button.
   */
  private boolean isKeyboardTriggered(AnActionEvent event) {
    logger.debug("Applying changes action came from event: {}.", event.getInputEvent());
    return event.getInputEvent() instanceof KeyEvent;
  }

  /**
   * A non-Gradle module throws IllegalStateException, which reaches the error reporter in
   * actionPerformed. If saving documents fails, no reload is sent at all.
   */
  private void verifyAndApply(RunningServicesManager runningServices, ServiceInfo service)
      throws StartNeededInsteadException {

    if (!ModuleResolver.getGradleResolver().hasGradleFacet(service.getInvokedService().getModule())) {
      Project project = service.getInvokedService().getModule().getProject();
      throw new IllegalStateException(
          String.format(
              Locale.US,
              "Project %s located in %s, is not a Gradle project. Cannot reload!",
              project.getName(),
              project.getBasePath()
          )
      );
    } else {
      logger.info("JRebel is running a Gradle project. Applying changes skips compiling tests.");
    }

    if (saveDocuments(service.getInvokedService().getModule()))
      sendReload(runningServices, service);
  }

  /**
   * Saves every open document so the reload sees the edits. On failure it reports an internal
   * error for the module's project and returns false.
   */
  private boolean saveDocuments(Module module) {

    try {
      FileDocumentManager.getInstance().saveAllDocuments();
      return true;
    } catch (Exception e) {
      logger.debug("IDE was unable to save the edited files. This would result in changes not picked up.", e);
      ErrorReporter.reportInternalError(module.getProject(), "IDE failed to save edited files", e.getMessage(), e);
      return false;
    }
  }

  private void sendReload(RunningServicesManager runningServices, ServiceInfo service)
      throws StartNeededInsteadException {

    ReloadTrigger.TriggerInfo trigger = currentTrigger();

    LateRunningServiceInfo late;

    // The service was already checked as ready before this point, so any failure here is rethrown
    // unchecked as an IllegalStateException.
    try {
      late = service.getRuntimeServiceInfo();
    } catch (Exception e) {
      throw new IllegalStateException("Should not happen as the future is done");
    }

    // The trigger carries the time of the user action, the send time and the source label. The
    // cast requires the recorded source to be a ReloadSource.
    Trigger sendTrigger = new Trigger(trigger.timestamp, System.currentTimeMillis(), ((ReloadSource) trigger.source).getLabel());

    logger.debug("Sending {}.", sendTrigger);

    try {
      // When the app reports being behind a breakpoint, a warning is queued on the UI thread, but
      // the reload is still sent.
      boolean breakpointHit = service.getInvokedService().getBehindABreakpoint().get();
      if (breakpointHit) {
        ApplicationManager.getApplication().invokeLater(() -> showBreakpointNotification(service));
      }

      // Checked again right before sending, so a service that stopped during the save and checks
      // leads to the start path instead.
      if (runningServices.wasRemoved(service.getInvokedService().getServiceId())) {
        throw new StartNeededInsteadException("JRebel for Android has stopped while IDE has been preparing for Apply Changes");
      }

      // The reload is counted before the request goes out, so a request that then fails is still
      // counted.
      IdeMetrics metrics = JRebelApplicationComponent.getMetricsComponent().getMetricsOrNull();
      if (metrics != null) {
        metrics.trackReload();
      }

      late.getEndPoint().triggerReload(false, sendTrigger);
    } catch (RetrofitError e) {
      // Only network-kind Retrofit errors become ServiceConnectException, which actionPerformed
      // turns into the start path. Other kinds are rethrown and reach the error reporter.
      if (e.getKind() == RetrofitError.Kind.NETWORK)
        throw new ServiceConnectException(e);

      throw e;
    }
  }

  /**
   * When no trigger was recorded, falls back to an EXTERNAL_TRIGGER source stamped with the
   * current time, so the Trigger that is sent always has a source.
   */
  private ReloadTrigger.TriggerInfo<ReloadSource> currentTrigger() {
    ReloadTrigger.TriggerInfo currentTrigger = ReloadTrigger.getCurrentTrigger();
    if (currentTrigger == null) {
      logger.info("Reload triggered by calling jrebelCompileDebug. No connection to direct triggers like buttons etc.");
      currentTrigger = new ReloadTrigger.TriggerInfo<>(ReloadSource.EXTERNAL_TRIGGER, System.currentTimeMillis());
    }
    return currentTrigger;
  }

  private void notifyStarting() {
    Notifier.show("JRebel for Android");
  }

  private static void showBreakpointNotification(ServiceInfo service) {
    logger.debug("Showing a breakpoint hit notification");
    NotificationsImpl.showAppPausedWarning(service.getInvokedService().getModule().getProject());
  }

  /**
   * Sort key used to pick the most recently started service.
   */
  private static long getStartTime(ServiceInfo service) {
    return service.getInvokedService().getStartedAt();
  }
}
