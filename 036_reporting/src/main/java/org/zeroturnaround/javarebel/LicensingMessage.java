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

  /** A message of a title, a detail and more information (a text or a {@link WebLink}); null parts are left out. */
  public LicensingMessage(String title, String detail, Object info) {
    this(join(join(title, detail), info == null ? null : info.toString()));
  }

  private static String join(String a, String b) {
    return a == null ? b : b == null ? a : a + "\n" + b;
  }

  public String getText() {
    return text;
  }

  public boolean isBlank() {
    return text == null || text.trim().isEmpty();
  }
}
