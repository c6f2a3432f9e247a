/*
 * Names where a reload was started from, each with a human-readable label.
 */
package com.talnolio.jrebel.android.studio;

public enum ReloadSource {
  RELOAD_BUTTON("Reload button"),
  RELOAD_SHORTCUT("Reload shortcut"),
  EXTERNAL_TRIGGER("External trigger"),
  UNINSTALL_DIALOG("Uninstall dialog");

  private final String label;

  private ReloadSource(String label) {
    this.label = label;
  }

  /**
   * The display text is fixed for each constant.
   */
  public String getLabel() {
    return this.label;
  }
}
