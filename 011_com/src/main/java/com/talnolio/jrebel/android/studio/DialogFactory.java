/*
 * Builds and shows the plugin's modal dialogs for one Project, each themed with IdeTheme.DEFAULT.
 * The show methods block on showAndGet and return the user's choice. The create methods return an
 * ActivationOptionsDialog or SimpleMessageDialog that is configured but not yet shown, so the
 * caller decides when to display it. Crash reporting works differently: it returns at once and
 * hands the chosen result to a consumer later.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;

import java.awt.Dimension;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogFactory {

  static final Logger LOG = LoggerFactory.getLogger(DialogFactory.class);

  /**
   * Blocks until the dialog closes, then reads the builder's result: RUN for the positive button,
   * APPLY_CHANGES for the negative one, with CANCEL set as the default result. The cast holds only
   * because every result value given to this builder is a DialogResult.
   */
  public static DialogResult showRunningDialog(Project project, DontShowAgainOption option) {
    MessageDialog dialog = MessageDialog.newBuilder(project)
        .setOption(option)
        .setIcon(IdeTheme.DEFAULT.getLogoIcon())
        .setMessage("<html>Application is already running with JRebel for Android. Use <b>Apply changes</b> to immediately " +
            "update code and resources. If you need to build a new APK use <b>Run with JRebel for Android</b>.</html>")
        .setPositive("Run with JRebel for Android", DialogResult.RUN)
        .setNegative("Apply changes", DialogResult.APPLY_CHANGES)
        .setDefaultResult(DialogResult.CANCEL)
        .build();
    dialog.showAndGet();
    return (DialogResult) dialog.getResult();
  }

  /**
   * Works the same way with Boolean results, so the cast unboxes true for the uninstall button and
   * false for cancel or the default. The serial only feeds the message text.
   */
  public static boolean showConfirmDialog(Project project, String serial) {
    MessageDialog dialog = MessageDialog.newBuilder(project)
        .setIcon(IdeTheme.DEFAULT.getLogoIcon())
        .setMessage(Messages.InstallMessages.installFailedMessage(serial))
        .setPositive(Messages.InstallMessages.uninstallLabel, true)
        .setNegative(Messages.InstallMessages.cancelLabel, false)
        .setDefaultResult(false)
        .build();
    dialog.showAndGet();
    return (Boolean) dialog.getResult();
  }

  public static boolean showTriedDialog(Project project) {
    ActivationOptionsDialog dialog = new ActivationOptionsDialog(project);
    // The content has to be placed before showAndGet, which blocks. The panel also receives the
    // dialog itself, and the dialog is sized 440 by 335.
    dialog.showContent(new LicenseOptionsPanel(
            IdeTheme.DEFAULT,
            "<html>You have already tried <b>JRebel for Android</b></html>",
            dialog
    ).getContent(), new Dimension(440, 335));
    return dialog.showAndGet();
  }

  public static ActivationOptionsDialog createLoginDialog(Project project) {
    ActivationOptionsDialog dialog = new ActivationOptionsDialog(project);
    dialog.showContent(new LicenseServerErrorPanel(IdeTheme.DEFAULT, dialog).getComponent(), new Dimension(440, 355));
    return dialog;
  }

  public static ActivationOptionsDialog createActivationDialog(Project project, String username, String input) {
    ActivationOptionsDialog dialog = new ActivationOptionsDialog(project);
    dialog.showContent(new LicenseServerErrorPanel(IdeTheme.DEFAULT, username, input, dialog).getComponent(), new Dimension(440, 335));
    return dialog;
  }

  public static boolean showLoginDialog(Project project) {
    return createLoginDialog(project).showAndGet();
  }

  public static SimpleMessageDialog createWizardDialog(Project project) {
    return new SimpleMessageDialog(project, new WaitingPanel(IdeTheme.DEFAULT).getComponent());
  }

  public static boolean showWizardDialog(Project project) {
    return createWizardDialog(project).showAndGet();
  }

  public static void showSelectionDialog(Project project, String reportId, Consumer<CrashReportDialog.Result> raiseCrashFlag) {
    CrashReportDialog crashReportDialog = CrashReportDialog.create(
            project,
            reportId,
            FeedbackLogs.collectFeedbackLogs(FeedbackLogs.getLastRanModuleId()),
            FeedbackLogs.getLogsDirectory());
    // Does not block: the consumer runs only when the future from showAndGetOk is done, and it
    // reads the dialog's result at that moment.
    crashReportDialog.showAndGetOk().doWhenDone(() -> notifyConsumer(raiseCrashFlag, crashReportDialog));
  }

  private static void notifyConsumer(Consumer raiseCrashFlag, CrashReportDialog crashReportDialog) {
    CrashReportDialog.Result result = crashReportDialog.getResult();
    raiseCrashFlag.accept(result);
  }
}
