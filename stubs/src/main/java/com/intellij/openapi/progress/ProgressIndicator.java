package com.intellij.openapi.progress;

/** Stand-in for IntelliJ IDEA's ProgressIndicator: the text and kind of a task's progress. */
public class ProgressIndicator {
  private volatile String text;
  private volatile boolean indeterminate;

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setIndeterminate(boolean indeterminate) {
    this.indeterminate = indeterminate;
  }

  public boolean isIndeterminate() {
    return indeterminate;
  }

  private volatile boolean canceled;

  public void cancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }

  /** Throws ProcessCanceledException once the task is cancelled. */
  public void checkCanceled() {
    if (canceled) throw new ProcessCanceledException();
  }
}
