package com.intellij.openapi.compiler;

/** Stand-in for IntelliJ IDEA's CompileContext. */
public class CompileContext {
  private final CompileScope scope;

  public CompileContext(CompileScope scope) {
    this.scope = scope;
  }

  public CompileScope getCompileScope() {
    return scope;
  }
}
