/*
 * Opens the feedback dialog from the IDE for the current project. The dialog is pre-filled with a
 * user-triggered report built from the logs of the module that ran last, and it sends through a
 * background sender.
 */
package com.talnolio.jrebel.android.studio.feedback;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.BackgroundFeedbackSender;
import com.talnolio.jrebel.android.studio.FeedbackReport;
import com.talnolio.jrebel.android.studio.FeedbackReason;
import com.talnolio.jrebel.android.studio.FeedbackDialog;
import com.talnolio.jrebel.android.studio.FeedbackLogs;

import java.util.Collection;

public class FeedbackAction extends AnAction {

    @Override
    public void actionPerformed(AnActionEvent event) {
        Project project = event.getProject();
        // Logs are gathered when the action fires, using the module id recorded for the most
        // recent run.
        Collection feedbackLogs = FeedbackLogs.collectFeedbackLogs(FeedbackLogs.getLastRanModuleId());
        new FeedbackDialog(
            project,
            "JRebel for Android Feedback",
            FeedbackReport.create(feedbackLogs, FeedbackReason.USER_TRIGGERED),
            new BackgroundFeedbackSender(project),
            null
        ).show();
    }
}
