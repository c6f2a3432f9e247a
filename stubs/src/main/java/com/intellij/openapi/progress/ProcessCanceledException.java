package com.intellij.openapi.progress;

/** Stand-in for IntelliJ IDEA's ProcessCanceledException: the task's progress was cancelled. */
public class ProcessCanceledException extends RuntimeException {
}
