/*
 * Lists the UI sources that can start a reload or a launch. Each has a display label and a flag
 * that is true only for the reload button and the reload shortcut.
 */
package com.talnolio.jrebel.android.studio;

public enum ReloadTrigger {
    RELOAD_BUTTON("Reload button", true),
    RELOAD_SHORTCUT("Reload shortcut", true),
    LAUNCH_BUTTON("Launch button", false),
    DEBUGGER_BUTTON("Debugger button", false);

    private final String label;
    private final boolean reloadAction;

    ReloadTrigger(String label, boolean reloadAction) {
        this.label = label;
        this.reloadAction = reloadAction;
    }

    public String getLabel() {
        return label;
    }

    public boolean isReloadAction() {
        return reloadAction;
    }
}
