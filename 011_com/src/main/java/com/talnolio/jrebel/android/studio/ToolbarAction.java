/*
 * Lists the toolbar triggers, each with a display label and an autoReload flag that is true only
 * for the two reload triggers.
 */
package com.talnolio.jrebel.android.studio;

public enum ToolbarAction {
  RELOAD_BUTTON("Reload button", true),
  RELOAD_SHORTCUT("Reload shortcut", true),
  LAUNCH_BUTTON("Launch button", false),
  DEBUGGER_BUTTON("Debugger button", false);

  private final String label;
  private final boolean autoReload;

  ToolbarAction(String label, boolean autoReload) {
    this.label = label;
    this.autoReload = autoReload;
  }

  public String getLabel() {
    return label;
  }

  public boolean isAutoReload() {
    return autoReload;
  }
}
