package com.intellij.util.ui.update;

/** Stand-in for IntelliJ IDEA's Activatable. */
public interface Activatable {
  void showNotify();

  void hideNotify();

  class Adapter implements Activatable {
    public void showNotify() {
    }

    public void hideNotify() {
    }
  }
}
