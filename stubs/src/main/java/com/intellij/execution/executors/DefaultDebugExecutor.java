package com.intellij.execution.executors;

import com.intellij.execution.Executor;
import com.intellij.openapi.wm.ToolWindowId;

import javax.swing.Icon;

/** Stand-in for IntelliJ IDEA's DefaultDebugExecutor: Debug. */
public class DefaultDebugExecutor extends Executor {
  public static final String EXECUTOR_ID = ToolWindowId.DEBUG;
  private static final DefaultDebugExecutor INSTANCE = new DefaultDebugExecutor();

  public static Executor getDebugExecutorInstance() {
    return INSTANCE;
  }

  public String getToolWindowId() { return ToolWindowId.DEBUG; }
  public Icon getToolWindowIcon() { return null; }
  public Icon getIcon() { return null; }
  public Icon getDisabledIcon() { return null; }
  public String getDescription() { return "Debug selected configuration"; }
  public String getActionName() { return "Debug"; }
  public String getId() { return EXECUTOR_ID; }
  public String getStartActionText() { return "Debug"; }
  public String getContextActionId() { return "DebugClass"; }
  public String getHelpId() { return null; }
}
