/*
 * Registers the debug-mode launch option with the IDE, supplying its id, labels and icons. Its id
 * doubles as the tool window id, so the run output opens in a window keyed by the same string.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.Executor;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JRebelDebugExecutor extends Executor {

  /**
   * Returned by getId and reused by getToolWindowId and getContextActionId, so changing it changes
   * all three.
   */
  public static final String EXECUTOR_ID = "JRebel Debug";


  @Override
  public String getToolWindowId() {
    return getId();
  }

  @Override
  public Icon getToolWindowIcon() {
    return JRebelIcons.JREBEL_DEBUG_ICON_13x13;
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return JRebelIcons.JREBEL_DEBUG_ICON_16x16;
  }

  @Override
  public Icon getDisabledIcon() {
    return null;
  }

  @Override
  public String getDescription() {
    return "Debug application with JRebel agent";
  }

  @Override
  @NotNull
  public String getActionName() {
    return "Debug with JRebel";
  }

  @Override
  @NotNull
  public String getId() {
    return EXECUTOR_ID;
  }

  @Override
  @NotNull
  public String getStartActionText() {
    return "Debug with JRebel";
  }

  @Override
  public String getContextActionId() {
    // Adds a suffix to the id, which gives a context action id that differs from the executor id
    // itself.
    return getId() + " context-action-does-not-exist";
  }

  @Override
  public String getHelpId() {
    return null;
  }
}
