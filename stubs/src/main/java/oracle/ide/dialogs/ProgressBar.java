package oracle.ide.dialogs;

import java.awt.Frame;

/** Stand-in for JDeveloper's ProgressBar: runs a task in the background while its progress is shown. */
public class ProgressBar {
  private final Runnable task;
  private volatile boolean done;

  public ProgressBar(Frame owner, String title, Runnable task, boolean modal) {
    this.task = task;
  }

  public void setCancelable(boolean cancelable) {
  }

  public void start(String message, String detail) {
    Thread t = new Thread(task, message);
    t.setDaemon(true);
    t.start();
  }

  public void setDoneStatus() {
    done = true;
  }

  public boolean isDone() {
    return done;
  }
}
