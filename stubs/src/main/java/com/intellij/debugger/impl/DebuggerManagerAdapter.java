package com.intellij.debugger.impl;

/** Stand-in for IntelliJ IDEA's DebuggerManagerAdapter: hears debugger sessions come and go. */
public class DebuggerManagerAdapter {
  public void sessionAttached(DebuggerSession session) {
  }

  public void sessionDetached(DebuggerSession session) {
  }
}
