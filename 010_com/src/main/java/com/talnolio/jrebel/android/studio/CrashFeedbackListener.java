/*
 * Opens the feedback dialog when the link in a crash notification is clicked. The report text is
 * captured when the notification is built, so the attachments reflect the logs at crash time
 * rather than at click time. On a click it hides the balloon, collects attachments from that text
 * and shows a dialog whose sender is bound to the same project.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.project.Project;

import java.util.Collection;

import javax.swing.event.HyperlinkEvent;

final class CrashFeedbackListener extends NotificationListener.Adapter {
    final String reportText;
    final Project project;
    final String feedbackTitle;

    CrashFeedbackListener(
        final String reportText,
        final Project project,
        final String feedbackTitle
    ) {
        this.reportText = reportText;
        this.project = project;
        this.feedbackTitle = feedbackTitle;
    }

    protected void hyperlinkActivated(
        final Notification notification,
        final HyperlinkEvent hyperlinkEvent
    ) {
        Notifications.getLogger().f("Send logs and feedback link in the bubble was clicked");
        notification.hideBalloon();
        String text = this.reportText;
        Collection attachments = CrashLogs.collectAttachments(text);
        FeedbackSender feedbackSender = new FeedbackSender(project);
        new FeedbackDialog(
            project,
            "JRebel for Android Feedback",
            this.feedbackTitle,
            attachments,
            feedbackSender
        ).show();
    }
}
