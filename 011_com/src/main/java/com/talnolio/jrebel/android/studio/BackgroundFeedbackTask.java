/*
 * Sends a feedback report off the UI thread while every callback runs on the Swing event thread:
 * first onStart, then the log upload, then onSuccess, with onError taking the place of the rest if
 * any step throws.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

class BackgroundFeedbackTask extends Task.Backgroundable {
  final FeedbackCallback callback;
  final FeedbackReport report;
  final BackgroundFeedbackSender outer;

  BackgroundFeedbackTask(BackgroundFeedbackSender outer,
                         Project project, String title, boolean canBeCancelled,
                         FeedbackCallback callback, FeedbackReport report) {
    super(project, title, canBeCancelled);
    this.outer = outer;
    this.callback = callback;
    this.report = report;
  }

  @Override
  public void run(ProgressIndicator progressIndicator) {
    progressIndicator.setText("Sending feedback");
    progressIndicator.setIndeterminate(true);
    try {
      // invokeAndWait blocks this worker until the callback has run, so onStart has always
      // finished before the upload begins and the callbacks never overlap.
      SwingUtilities.invokeAndWait(new Runnable() {
        final BackgroundFeedbackTask task = BackgroundFeedbackTask.this;
        @Override
        public void run() {
          task.callback.onStart();
        }
      });
      LogArchiveSubmitter.submitLogs(report);
      SwingUtilities.invokeAndWait(new Runnable() {
        final BackgroundFeedbackTask task = BackgroundFeedbackTask.this;
        @Override
        public void run() {
          task.callback.onSuccess(report);
        }
      });
    } catch (Exception exc) {
      // Any failure lands here, including an exception thrown inside onStart or onSuccess, which
      // arrives wrapped in InvocationTargetException; so onError can follow a call to onSuccess.
      BackgroundFeedbackSender.getLogger().debug("Sending feedback failed because of", exc);
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          final BackgroundFeedbackTask task = BackgroundFeedbackTask.this;
          @Override
          public void run() {
            task.callback.onError(
                report, "Sending feedback failed, please try again or write us at feedback@support.example");
          }
        });
      } catch (InterruptedException e) {
        // An interrupt while waiting for onError is only logged, and the task then ends without
        // rethrowing.
        BackgroundFeedbackSender.getLogger().debug("Sending logs was interrupted", e);
      } catch (InvocationTargetException e) {
        // An exception thrown by onError itself is rethrown unchecked, which ends the background
        // task with that failure.
        throw new IllegalStateException(e);
      }
    }
  }
}
