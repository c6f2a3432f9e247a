/*
 * Adds developer entries to the IDE Tools menu so the plugin's notifications, dialogs and popups
 * can be opened and inspected by hand, and a cache warmup can be started. registerAll creates the
 * ToolsMenuBuilder, places the warmup entry between two separators and then hands the same builder
 * to registerActions for the remaining entries. Every action is a method reference that receives
 * the current Project. Most actions call NotificationUtils, DialogFactory or the project's
 * notification component with fixed sample text. The dialog actions only log what the user chose,
 * at debug level.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.wm.ToolWindowManager;
import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.project.JRebelProjectComponent;
import com.talnolio.jrebel.android.studio.services.RunningServicesManager;
import com.zt.jrebel.android.metrics.IdeMetrics;

import java.util.function.Consumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugActions {

  static final Logger logger = LoggerFactory.getLogger(DebugActions.class);

  /**
   * Calls addAction in the order the entries are written here, with the warmup entry set apart by
   * separators before and after it.
   */
  public static void registerAll() {
    ToolsMenuBuilder menu = ToolsMenuBuilder.create();
    menu.addSeparator();
    menu.addAction("Run cache warmup", DebugActions::runCacheWarmup);
    menu.addSeparator();
    registerActions(menu);
  }

  /**
   * Where no sample data is needed, entries reference NotificationUtils and DialogFactory methods
   * directly; the rest go through the private wrappers below, each taking the Project supplied to
   * the action.
   */
  private static void registerActions(ToolsMenuBuilder menu) {
    menu.addAction("Suggest apply changes", NotificationUtils::showApplyChangesHint);

    menu.addAction("Crash", DebugActions::showCrashNotification);
    menu.addAction("Failure", DebugActions::showApplyChangesFailure);

    menu.addAction("Fit for trial extension", DebugActions::showTrialFitPopup);

    menu.addAction("Trial extended", DebugActions::showTrialExtendedPopup);
    menu.addAction("About to expire with enough reloads", DebugActions::showExpiringWithReloads);
    menu.addAction("About to expire without enough reloads", DebugActions::showExpiringWithoutReloads);
    menu.addAction("Feedback sent", NotificationUtils::showFeedbackSent);

    menu.addAction("An item in event log", DebugActions::showEventLogItem);

    menu.addAction("App paused at a breakpoint", NotificationUtils::showAppPausedWarning);

    menu.addAction("Run confirmation", DebugActions::showRunConfirmation);
    menu.addAction("Uninstallation confirmation", DebugActions::showUninstallConfirmation);

    menu.addAction("Show tooltip", DebugActions::showTooltip);
    menu.addAction("Already trialed V2 popup", DialogFactory::showTriedDialog);
    menu.addAction("No LS connection V2 popup", DialogFactory::showLoginDialog);
    menu.addAction("Please wait, fetching license", DialogFactory::showWizardDialog);
    menu.addAction("Warming in progress", DebugActions::showWarmingInProgressDialog);
    menu.addAction("First crash aid feedback popup", DebugActions::showFirstCrashAidPopup);

    menu.addAction("Inc javac disabled", DebugActions::showIncJavacDisabledNotification);

    menu.addAction("Trial available (NEU!)", DebugActions::showTrialAvailableNotification);
    menu.addAction("Trial extended (NEU!)", DebugActions::showTrialExtendedNotification);
    menu.addAction("Trial reset (NEU!)", DebugActions::showTrialResetNotification);
    menu.addAction("Post-update new features (NEU!)", DebugActions::showPostUpdateNotification);

    menu.addAction("Request signup data for trial dialog (NEU!)",DebugActions::showTrialActivationDialog);
    menu.addAction("Request signup data for free dialog (NEU!)", DebugActions::showActivationDialog);

  }

  /**
   * Differs from showTrialActivationDialog only in the false first argument of ActivationData,
   * with every other field left null. showAndGet blocks until the dialog closes, and its boolean
   * and the collected license info are only logged.
   */
  private static void showActivationDialog(Project project) {
    TrialLicenseDialog dialog =
        new TrialLicenseDialog(project, TrialNotificationType.ACTIVATION_DIALOG,
                               new ActivationData(false, null, null, null, null, null));
    boolean ok = dialog.showAndGet();
    logger.debug("Got: ok? {} data: {}", ok, dialog.getLicenseInfo());
  }

  /**
   * Same dialog with true as the first ActivationData argument; the outcome is logged but not
   * acted on.
   */
  private static void showTrialActivationDialog(Project project) {
    TrialLicenseDialog dialog =
        new TrialLicenseDialog(project, TrialNotificationType.ACTIVATION_DIALOG,
                               new ActivationData(true, null, null, null, null, null));
    boolean ok = dialog.showAndGet();
    logger.debug("Got: ok? {} data: {}", ok, dialog.getLicenseInfo());
  }

  private static void showPostUpdateNotification(Project project) {
    // Looks up the notification component of the given project; the next three actions use the
    // same component with a different method each.
    JRebelProjectComponent.getNotifications(project).showUpdateNotification();
  }

  private static void showTrialResetNotification(Project project) {
    JRebelProjectComponent.getNotifications(project).showActivationNotification();
  }

  private static void showTrialExtendedNotification(Project project) {
    JRebelProjectComponent.getNotifications(project).showTrialNotification();
  }

  private static void showTrialAvailableNotification(Project project) {
    JRebelProjectComponent.getNotifications(project).showExpiredNotification();
  }

  private static void showIncJavacDisabledNotification(Project project) {
    // Passes a fixed sample reason string to the incremental-compile notice.
    NotificationUtils.showIncrementalCompileDisabled(project, "Foo unsupported.");
  }

  private static void showFirstCrashAidPopup(Project project) {
    // The consumer receives the CrashReportDialog.Result after the user picks an option and only
    // logs it, so, unlike FirstCrashAid.reportResult, nothing is sent to metrics.
    Consumer<CrashReportDialog.Result> consumer =
        DebugActions::logDialogResult;
    DialogFactory.showSelectionDialog(project, DialogIds.firstCrashAid(), consumer);
  }

  private static void logDialogResult(CrashReportDialog.Result r) {
    logger.debug("Dialog result: {}", r);
  }

  private static void showWarmingInProgressDialog(Project project) {
    new ProjectPreparationDialog(project, new ProjectPreparationDialog.NoOpDialogListener()).show();
  }

  private static void showTooltip(Project project) {
    // Shows a balloon through the tool window manager rather than the event-log entry that
    // showEventLogItem produces.
    ToolWindowManager.getInstance(project).notifyByBalloon("JRebel for Android", MessageType.INFO,
                                                           "This is a test tooltip");
  }

  private static void showUninstallConfirmation(Project project) {
    DialogFactory.showConfirmDialog(project, "¯\\_(ツ)_/¯");
  }

  private static void showRunConfirmation(Project project) {
    // DontShowAgainOption keeps its flag under this key in PropertiesComponent, so whatever the
    // dialog records there persists between runs of this action.
    DialogFactory.showRunningDialog(project, new DontShowAgainOption(
        "JRebelAndroidPlugin.SHOW_RUN_CONFIRMATION"));
  }

  private static void showEventLogItem(Project project) {
    NotificationUtils.showInfo(project, "Hello world!");
  }

  private static void showExpiringWithoutReloads(Project project) {
    // Both expiry prompts pass 5 as the last argument and differ only in title and TrialMessages
    // kind.
    NotificationUtils.showReloadsBuyPrompt(project, "Slow Gradle builds are coming back",
                                           TrialMessages.Expiring.Kind.WITHOUT_RELOADS, 5);
  }

  private static void showExpiringWithReloads(Project project) {
    NotificationUtils.showReloadsBuyPrompt(project, ":reloads builds and installs skipped",
                                           TrialMessages.Expiring.Kind.WITH_RELOADS, 5);
  }

  private static void showTrialExtendedPopup(Project project) {
    // TrialExpiry.create() supplies the expiry data handed to the legacy notification.
    JRebelProjectComponent.getNotifications(project).showLegacyNotificationData(TrialExpiry.create());
  }

  private static void showTrialFitPopup(Project project) {
    JRebelProjectComponent.getNotifications(project).showLegacyNotification();
  }

  private static void showApplyChangesFailure(Project project) {
    String title = "Could not apply changes";
    String message = "Could not connect to the device. Please reconnect it and try again.";
    NotificationUtils.showErrorNotification(project, title, message);
  }

  private static void showCrashNotification(Project project) {
    // The Exception is created only to render a stack trace string for the sample crash
    // notification; it is never thrown.
    NotificationUtils.showCrashNotification(project, ExceptionUtils.getStackTrace(new Exception("test")));
  }

  /**
   * Starts a warmup for the module selected for running, and does nothing when no module is
   * selected. Metrics may be null and are passed to startWarmup as they are, together with -1L.
   * Any exception, checked or not, is rethrown wrapped in a RuntimeException, so it leaves the
   * menu action unchecked.
   */
  private static void runCacheWarmup(Project project) {
    try {
      Module module = WarmupProjectComponent.getSelectedRunModule(project);
      if (module != null) {
        RunningServicesManager servicesManager =
            JRebelProjectComponent.getServiceManagerComponent(project).getServicesManager();
        IdeMetrics metrics = JRebelApplicationComponent.getMetricsComponent().getMetricsOrNull();
        JRebelProjectComponent.getWarmupServiceHandler(project).startWarmup(project, module, servicesManager,
                                                                            -1L, metrics);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
