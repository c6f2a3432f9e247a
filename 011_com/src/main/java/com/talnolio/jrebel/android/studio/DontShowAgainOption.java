/*
 * Persists a show-or-hide flag for one dialog under a fixed key in the application-wide
 * PropertiesComponent.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.util.PropertiesComponent;

public class DontShowAgainOption {

  private final String key;

  public DontShowAgainOption(String key) {
    this.key = key;
  }

  public boolean shouldShow() {
    // Defaults to true, so the dialog shows until false has been stored.
    return PropertiesComponent.getInstance().getBoolean(key, true);
  }

  public void setShouldShow(boolean shouldShow, int exitCode) {
    PropertiesComponent.getInstance().setValue(key, Boolean.valueOf(shouldShow).toString());
  }

  public String getCheckboxLabel() {
    return "Do not show again";
  }

}
