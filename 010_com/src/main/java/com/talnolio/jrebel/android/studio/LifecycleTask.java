package com.talnolio.jrebel.android.studio;

import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.LifeCycle;

/**
 * Lifecycle which runs specific task in the context executor.
 * <p/>
 * It's possible to extend component lifecycle by overriding provided hooks.
 */
public abstract class LifecycleTask extends ContextAwareBase implements LifeCycle {

  private boolean started;

  /**
   * Initialize component implementation
   */
  @Override
  public final void start() {
    // Repeated start calls return early, so the task is submitted at most once until stop clears
    // the flag.
    if (isStarted()) {
      return;
    }
    if (getContext() == null) {
      throw new IllegalStateException("context not set");
    }

    // invoke shouldStart hook
    if (shouldStart()) {
      getContext().getExecutorService().execute(createTask());
      // Set only after the task was handed to the executor; when shouldStart declines, the
      // component stays stopped and start can be tried again.
      started = true;
    }
  }

  /**
   * Destroy component implementation
   */
  @Override
  public final void stop() {
    if (!isStarted()) {
      return;
    }

    // invoke onStop hook
    try {
      // A failing onStop is reported as an error status, and started is still cleared.
      onStop();
    } catch (RuntimeException e) {
      addError("on stop: " + e, e);
    }

    started = false;
  }

  /**
   * Returns if component is already initialized
   */
  @Override
  public final boolean isStarted() {
    return started;
  }

  /**
   * Hook invoked by start method before performing it's own logic.
   */
  protected abstract boolean shouldStart();

  /**
   * Hook invoked by stop method before performing it's own logic.
   */
  protected abstract void onStop();

  protected abstract Runnable createTask();

}
