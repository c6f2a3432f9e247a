package com.intellij.debugger.engine;

/** Stand-in for IntelliJ IDEA's SuspendContext: where a debugged JVM stopped. */
public interface SuspendContext {
}
