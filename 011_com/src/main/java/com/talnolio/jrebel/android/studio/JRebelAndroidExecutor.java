/*
 * Defines the IDE executor "JRebel for Android" for plain runs: its id, action texts and run
 * icons. The id also serves as the tool window id. JRebelAndroidRunner switches on EXECUTOR_ID to
 * send launches from this executor to its run check.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.execution.Executor;

import java.util.Locale;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JRebelAndroidExecutor extends Executor {
  /**
   * JRebelAndroidRunner.shouldLaunchForExecutor matches this value to call shouldRunJRebel, so
   * both must stay equal.
   */
  public static final String EXECUTOR_ID = "JRebel for Android";

  @NotNull
  @Override
  public String getToolWindowId() {
    return getId();
  }

  @NotNull
  @Override
  public Icon getToolWindowIcon() {
    return IdeTheme.PluginIcons.getRunIcon13();
  }

  @NotNull
  @Override
  public Icon getIcon() {
    return IdeTheme.PluginIcons.getRunIcon16();
  }

  @Override
  public Icon getDisabledIcon() {
    return null;
  }

  @Override
  public String getDescription() {
    return "Run selected configuration with JRebel for Android";
  }

  @NotNull
  @Override
  public String getActionName() {
    return "Run with JRebel for Android";
  }

  @NotNull
  @Override
  public String getStartActionText(String configName) {
    // Locale.US keeps formatting independent of the default locale; configName "app" gives "Run
    // 'app' with JRebel for Android".
    return String.format(Locale.US, "Run '%s' with JRebel for Android", configName);
  }

  @NotNull
  @Override
  public String getId() {
    return EXECUTOR_ID;
  }

  @NotNull
  @Override
  public String getStartActionText() {
    return "Run with JRebel for Android";
  }

  @NotNull
  @Override
  public String getContextActionId() {
    // Built from getId, giving "JRebel for Android context-action-does-not-exist".
    return getId() + " context-action-does-not-exist";
  }

  @Override
  public String getHelpId() {
    return null;
  }
}
