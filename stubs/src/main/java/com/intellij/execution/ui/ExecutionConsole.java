package com.intellij.execution.ui;

/** Stand-in for IntelliJ IDEA's ExecutionConsole. */
public interface ExecutionConsole {
}
