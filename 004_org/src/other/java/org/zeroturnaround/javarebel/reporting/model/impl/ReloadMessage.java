/*
 * Reload report: the shared statistics fields, a reloaded flag, and first-reload properties
 * derived from the preferences passed at construction.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class ReloadMessage extends StatisticsMessage {
  private Preferences preferences;
  public ReloadMessage(Licensing.SDKLicenseInfo info, Preferences preferences, UserMetadata userMetadata,
      JRebelMetadata jRebelMetadata) {
    super("reload", MessageType.Reload, info, userMetadata, jRebelMetadata);
    this.preferences = preferences;
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    // Stored as the string "true", not a Boolean.
    addValue("reloaded", String.valueOf(Boolean.TRUE));
    // Added after the shared fields, so a key matching an earlier one replaces its value while
    // keeping the earlier position.
    for (Map.Entry<String, String> entry : FirstReloadUtil.createPropertiesForReloadMessage(preferences).entrySet()) {
      addValue(entry.getKey(), entry.getValue());
    }
  }
}
