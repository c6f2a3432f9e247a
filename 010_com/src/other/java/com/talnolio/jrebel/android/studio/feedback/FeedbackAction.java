/*
 * Opens a feedback dialog for the current project, with the crash log files turned into
 * attachments and a sender bound to the same project.
 */
package com.talnolio.jrebel.android.studio.feedback;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.FeedbackDialog;
import com.talnolio.jrebel.android.studio.FeedbackSender;
import com.talnolio.jrebel.android.studio.CrashLogs;

import java.util.Collection;

/**
 * An action that allows the user to submit feedback about the JRebel plugin.
 */
public class FeedbackAction extends AnAction {
  /** {@inheritDoc} */
  @Override
  public void actionPerformed(AnActionEvent e) {
    // getProject() can return null; the value is passed to the dialog and the sender without a
    // check.
    Project project = e.getProject();
    Collection attachments = CrashLogs.toAttachments(CrashLogs.getLogFiles());

    FeedbackDialog dialog = new FeedbackDialog(project, "JRebel for Android Feedback", null, attachments, new FeedbackSender(project));
    dialog.show();
  }
}
