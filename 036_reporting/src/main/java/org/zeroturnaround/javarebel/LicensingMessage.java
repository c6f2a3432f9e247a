package org.zeroturnaround.javarebel;

import java.io.Serializable;

/**
 * A licensing message shown to the user (an activation error, a notice), as plain text.
 */
public class LicensingMessage implements Serializable {

  private final String text;
  private final String description;
  private final String callToAction;
  private final WebLink webLink;
  private String exceptionMessage;

  public LicensingMessage(String text) {
    this(text, text, null, null);
  }

  /** A message of a title, a detail and more information (a text or a {@link WebLink}); null parts are left out. */
  public LicensingMessage(String title, String detail, Object info) {
    this(join(join(title, detail), info == null ? null : info.toString()), title, detail, info instanceof WebLink ? (WebLink) info : null);
    this.exceptionMessage = info instanceof String ? (String) info : null;
  }

  private LicensingMessage(String text, String description, String callToAction, WebLink webLink) {
    this.text = text;
    this.description = description;
    this.callToAction = callToAction;
    this.webLink = webLink;
  }

  private static String join(String a, String b) {
    return a == null ? b : b == null ? a : a + "\n" + b;
  }

  public String getText() {
    return text;
  }

  /** The text with its line breaks as HTML breaks. */
  public String getHtml() {
    return text == null ? "" : text.replace("\n", "<br>");
  }

  /** The message's title (the whole text of a plain message). */
  public String getDescription() {
    return description;
  }

  /** What the user should do, or null. */
  public String getCallToAction() {
    return callToAction;
  }

  /** The link that tells more, or null. */
  public WebLink getWebLink() {
    return webLink;
  }

  public boolean isBlank() {
    return text == null || text.trim().isEmpty();
  }

  /** The error text that the message was made of (its third part when that is a text), or null. */
  public String getExceptionMessage() {
    return exceptionMessage;
  }
}
