package com.intellij.openapi.components;

/** Stand-in for IntelliJ IDEA's PersistentStateComponent: its state is kept in the file that its @State names. */
public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);
}
