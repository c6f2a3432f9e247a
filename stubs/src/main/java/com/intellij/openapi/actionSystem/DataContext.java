package com.intellij.openapi.actionSystem;

/** Stand-in for IntelliJ IDEA's DataContext. */
public interface DataContext {
  Object getData(String dataId);
}
