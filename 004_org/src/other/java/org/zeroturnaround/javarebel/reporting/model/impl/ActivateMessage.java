/*
 * Activation report: the shared statistics fields plus, when set, the recorded registration
 * channel.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class ActivateMessage extends StatisticsMessage {

  public static final String REGISTERED_VIA_KEY = "registered-via";

  private final String registeredVia;

  public ActivateMessage(Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
      Preferences preferences) {
    super("activate", MessageType.Activate, info, userMetadata, jRebelMetadata);
    // Read once at construction, so later changes to this preference do not reach an existing
    // message.
    this.registeredVia = preferences.get(REGISTERED_VIA_KEY);
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    // Skipped when null, empty or whitespace-only, so the key is absent rather than blank.
    if (!isBlank(registeredVia)) {
      addValue(REGISTERED_VIA_KEY, registeredVia);
    }
  }
}
