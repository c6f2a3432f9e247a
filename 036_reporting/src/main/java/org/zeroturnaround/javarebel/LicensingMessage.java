package org.zeroturnaround.javarebel;

import java.io.Serializable;

/**
 * A licensing message shown to the user (an activation error, a notice), as plain text.
 */
public class LicensingMessage implements Serializable {

  private final String text;

  public LicensingMessage(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public boolean isBlank() {
    return text == null || text.trim().isEmpty();
  }
}
