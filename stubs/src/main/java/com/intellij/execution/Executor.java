package com.intellij.execution;

import javax.swing.Icon;

/** Stand-in for IntelliJ IDEA's Executor: a way to run (Run, Debug, ...), registered by plugin.xml (executor extension). */
public abstract class Executor {
  public abstract String getToolWindowId();

  public abstract Icon getToolWindowIcon();

  public abstract Icon getIcon();

  public abstract Icon getDisabledIcon();

  public abstract String getDescription();

  public abstract String getActionName();

  public abstract String getId();

  public abstract String getStartActionText();

  public abstract String getContextActionId();

  public abstract String getHelpId();

  public String getStartActionText(String configurationName) {
    return getStartActionText() + " '" + configurationName + "'";
  }
}
