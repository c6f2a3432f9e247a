package com.intellij.openapi.progress;

/** Stand-in for IntelliJ IDEA's ProgressManager: runs a background task on a thread of its own. */
public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  public void run(final Task task) {
    Thread thread = new Thread(() -> task.run(new ProgressIndicator()), task.getTitle());
    thread.setDaemon(true);
    thread.start();
  }
}
