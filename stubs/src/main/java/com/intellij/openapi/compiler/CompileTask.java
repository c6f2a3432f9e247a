package com.intellij.openapi.compiler;

/** Stand-in for IntelliJ IDEA's CompileTask: runs before (or after) a build. */
public interface CompileTask {
  boolean execute(CompileContext context);
}
