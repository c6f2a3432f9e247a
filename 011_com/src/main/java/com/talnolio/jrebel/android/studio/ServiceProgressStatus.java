/*
 * Tracks the service's current progress state and mirrors it as an indeterminate IDE background
 * task. Each onStateChanged first releases the latch the previous task waits on. For the three
 * busy states it then creates a new latch and starts a task, on the dispatch thread, that polls
 * the latch every 50 ms; READY and finish only release. The state and latch fields are volatile
 * because the caller of onStateChanged writes them and background task threads read them.
 * Cancelling from the progress bar runs the cancelAction given at construction.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple state tracker for long running processes.
 */
public class ServiceProgressStatus {

  private static final Logger logger = LoggerFactory.getLogger(ServiceProgressStatus.class);

  private final Project project;
  private final Runnable cancelAction;

  private volatile ServiceProgress state;
  private volatile CountDownLatch latch;

  public ServiceProgressStatus(final Project project, final Runnable cancelAction) {
    this.project = project;
    this.cancelAction = cancelAction;
  }

  /**
   * Shows indefinite background progress with the given text until the waiters are released.
   */
  private void showProgress(final String text) {
    // The latch is created before the task is scheduled, so a release that comes before the task
    // starts still lets the task end at once.
    latch = new CountDownLatch(1);

    // execute UI changes on EDT thread
    final Runnable invokeLater = () -> startBackgroundTask(text);

    if (ApplicationManager.getApplication().isDispatchThread()) {
      invokeLater.run();
    } else {
      ApplicationManager.getApplication().invokeLater(invokeLater);
    }
  }

  public void onStateChanged(final ServiceProgress state) {
    logger.debug("Moving service progress to state {}.", state);
    this.state = state;
    switch (state) {
      case STARTING_UP:
        releaseWaiters();
        showProgress("Starting application with JRebel for Android");
        break;
      case WARMING_UP:
        releaseWaiters();
        showProgress("Preparing JRebel for Android in the background");
        break;
      case APPLYING_CHANGES:
        releaseWaiters();
        showProgress("Applying changes with JRebel for Android");
        break;
      case READY:
        releaseWaiters();
        break;
    }
  }

  /**
   * The service has ended: nobody waits for its progress any more.
   */
  public void finish() {
    releaseWaiters();
  }

  public boolean isApplyingChanges() {
    return ServiceProgress.APPLYING_CHANGES.equals(state);
  }

  public void releaseWaiters() {
    final CountDownLatch l = latch;
    // Counts the latch down to zero; a null latch or one already at zero is left alone, so a
    // repeated call does nothing.
    if (l != null && l.getCount() > 0) {
      for (int i = 0; i < l.getCount(); i++) {
        l.countDown();
      }
    }
  }

  @Override
  public String toString() {
    return "ServiceProgressStatus{" +
           "currentState=" + state +
           '}';
  }

  private void startBackgroundTask(final String text) {
    // The task offers a cancel button only when a cancelAction was supplied.
    ProgressManager.getInstance().run(new Task.Backgroundable(project, "JRebel for Android", cancelAction != null) {

      @Override
      public void run(final ProgressIndicator indicator) {
        indicator.setText(text);
        indicator.setIndeterminate(true);
        try {
          // The loop re-reads the latch field on each pass and ends once the current latch is
          // released. checkCanceled throws ProcessCanceledException when the user cancels, which
          // leads to cancelAction below.
          while (!latch.await(50, TimeUnit.MILLISECONDS)) {
            // Check for cancellation
            indicator.checkCanceled();
          }
        } catch (InterruptedException ignored) {
          // Stop waiting when interrupted
        } catch (ProcessCanceledException pce) {
          if (cancelAction != null) {
            logger.debug("Cancelling background task from users request");
            cancelAction.run();
          }
        }
      }

      @Override
      public void onCancel() {
        // Nothing specific to do here, cancel action is invoked from #run when caught exception
        logger.debug("Process was cancelled from progress bar cancel button");
      }
    });
  }

}
