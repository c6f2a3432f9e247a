package org.zeroturnaround.javarebel;

import java.io.Serializable;

/**
 * A licensing message shown to the user (an activation error, a notice), as plain text.
 */
public class LicensingMessage implements Serializable {

  private final String text;
  private final String title;
  private final String detail;
  private final Object info;

  public LicensingMessage(String text) {
    this(text, text, null, null);
  }

  /** A message of a title, a detail and more information (a text or a {@link WebLink}); null parts are left out. */
  public LicensingMessage(String title, String detail, Object info) {
    this(join(join(title, detail), info == null ? null : info.toString()), title, detail, info);
  }

  private LicensingMessage(String text, String title, String detail, Object info) {
    this.text = text;
    this.title = title;
    this.detail = detail;
    this.info = info;
  }

  /** The message's headline. */
  public String getDescription() {
    return title;
  }

  /** What the user can do about it, {@code null} if nothing. */
  public String getCallToAction() {
    return detail;
  }

  /** The link that tells more, {@code null} if none. */
  public WebLink getWebLink() {
    return info instanceof WebLink ? (WebLink) info : null;
  }

  /** The error text that caused the message, {@code null} if none. */
  public String getExceptionMessage() {
    return info instanceof String ? (String) info : null;
  }

  /** The message for a notification balloon, its link as an HTML link. */
  public String getNotificationtHtml() {
    WebLink link = getWebLink();
    String more = link != null ? "<a href=\"" + link.getUri() + "\">" + link.getText() + "</a>" : getExceptionMessage();
    String html = join(join(title, detail), more);
    return html == null ? "" : html.replace("\n", " ");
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
