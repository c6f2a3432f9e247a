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
}
