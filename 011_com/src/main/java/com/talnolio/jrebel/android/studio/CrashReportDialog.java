package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

/**
 * The first crash aid: asks whether to send feedback about what went wrong, with the logs and the licence's e-mail
 * when the user agrees; sending submits the report in the background.
 */
public class CrashReportDialog extends DialogWrapper {

  public enum UserChoice { SEND_FEEDBACK, NO_THANKS }

  /** What the user chose. */
  public abstract static class Result {
    public abstract UserChoice getChoice();

    public abstract boolean isIncludeLogs();

    public abstract boolean isShareEmail();
  }

  private final Project project;
  private final String reportId;
  private final Collection<File> logs;
  private final String email = DialogIds.getSavedEmail();
  private final JPanel panel = new JPanel();
  private final JCheckBox includeLogs;
  private final JCheckBox shareEmail = new JCheckBox(Messages.FeedbackMessages.feedbackContactMessage(email), true);
  private Result result = new FeedbackDialogResult(UserChoice.NO_THANKS, false, false);

  private CrashReportDialog(Project project, String reportId, Collection<File> logs, File logsDir) {
    super(project, true, IdeModalityType.PROJECT);
    this.project = project;
    this.reportId = reportId;
    this.logs = logs;
    includeLogs = new JCheckBox("Include the logs of " + logsDir + " (" + logs.size() + " files)", true);
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(new JLabel("<html><b>JRebel for Android ran into a problem.</b><br>Would you let us know what happened?</html>"));
    panel.add(includeLogs);
    shareEmail.setVisible(StringUtils.isNotBlank(email));
    panel.add(shareEmail);
    setTitle("JRebel for Android");
  }

  public static CrashReportDialog create(Project project, String reportId, Collection<File> logs, File logsDir) {
    CrashReportDialog dialog = new CrashReportDialog(project, reportId, logs, logsDir);
    dialog.init();
    return dialog;
  }

  @Override
  protected JComponent createCenterPanel() {
    return panel;
  }

  @Override
  protected Action[] createActions() {
    return new Action[] {choice(Messages.FeedbackMessages.sendFeedbackLabel, UserChoice.SEND_FEEDBACK),
        choice(Messages.FeedbackMessages.noThanksLabel, UserChoice.NO_THANKS)};
  }

  private Action choice(String label, final UserChoice choice) {
    return new AbstractAction(label) {
      @Override
      public void actionPerformed(ActionEvent e) {
        choose(choice);
      }
    };
  }

  void choose(UserChoice choice) {
    result = new FeedbackDialogResult(choice, includeLogs.isSelected(), shareEmail.isVisible() && shareEmail.isSelected());
    if (choice == UserChoice.SEND_FEEDBACK) {
      FeedbackReport report = FeedbackReport.createWithComment("First crash aid, report " + reportId,
          result.isIncludeLogs() ? logs : Collections.<File>emptyList(), FeedbackReason.FIRST_CRASH_AID);
      if (result.isShareEmail()) {
        report = report.withMetadata(report.getMetadata().withEmail(email));
      }
      new BackgroundFeedbackSender(project).submit(report, new NoOpListener());
    }
    close(OK_EXIT_CODE);
  }

  public Result getResult() {
    return result;
  }
}
