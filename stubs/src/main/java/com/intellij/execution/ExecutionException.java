package com.intellij.execution;

/** Stand-in for IntelliJ IDEA's ExecutionException. */
public class ExecutionException extends Exception {
  public ExecutionException(String message) {
    super(message);
  }
}
