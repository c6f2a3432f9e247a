/*
 * Runs one Activator call on a SwingWorker background thread and reports the outcome in done,
 * which SwingWorker runs on the event dispatch thread. get() rethrows a background exception
 * wrapped in an ExecutionException. done therefore hands on an ActivationException cause unchanged
 * and wraps anything else in a new ActivationException, so the failure callback always receives
 * that one type.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.ui.ActivationException;
import com.zt.jrebel.android.license.ui.Activator;

import javax.swing.SwingWorker;

public class ActivationWorker<T> extends SwingWorker {
  private final Activator<T> activator;
  private final T arg;
  private final Runnable success;
  private final ActivationCallbacks.FailureCallback failureHandler;

  public ActivationWorker(Activator<T> activator, T arg, Runnable success,
                          ActivationCallbacks.FailureCallback failureHandler) {
    this.activator = activator;
    this.arg = arg;
    this.success = success;
    this.failureHandler = failureHandler;
  }

  protected Void activateInBackground() throws Exception {
    activator.activate(arg);
    return null;
  }

  @Override
  protected void done() {
    try {
      get();
      success.run();
    }
    catch (Exception e) {
      if (e.getCause() instanceof ActivationException) {
        failureHandler.onActivationFailed((ActivationException) e.getCause());
      }
      else {
        failureHandler.onActivationFailed(new ActivationException(e));
      }
    }
  }

  @Override
  protected Object doInBackground() throws Exception {
    return activateInBackground();
  }
}
