package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic;

/**
 * Simple wrapper to give regular Runnables a place in our reload listener hierarchy.
 */
public class RunnableAdapter implements ReloadListener {

  private final Runnable runnable;

  public RunnableAdapter(Runnable runnable) {
    this.runnable = runnable;
  }

  /**
   * The reload info is ignored, so the wrapped Runnable runs on every call.
   */
  @Override
  public void run(ReloadInfo info) {
    runnable.run();
  }
}
