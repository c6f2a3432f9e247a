package com.intellij.execution.executors;

/** Stand-in for IntelliJ IDEA's DefaultRunExecutor: only its id (the stand-in registers no built-in executors). */
public class DefaultRunExecutor {
  public static final String EXECUTOR_ID = "Run";
}
