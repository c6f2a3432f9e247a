/*
 * Stand-in for the JRebel SDK's API: a link shown with a licensing message.
 */
package org.zeroturnaround.javarebel;

import java.io.Serializable;
import java.net.URI;

public class WebLink implements Serializable {

  private final URI uri;
  private final String text;

  public WebLink(URI uri, String text) {
    this.uri = uri;
    this.text = text;
  }

  public URI getUri() {
    return uri;
  }

  public String getText() {
    return text;
  }

  public URI getLink() {
    return uri;
  }

  public String getDescription() {
    return text;
  }

  public String getHtml() {
    return "<a href=\"" + uri + "\">" + text + "</a>";
  }

  @Override
  public String toString() {
    return text + ": " + uri;
  }
}
