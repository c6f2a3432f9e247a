package oracle.ide.model;

import java.net.URL;

/** Stand-in for JDeveloper's Node: a document of the IDE at a URL. */
public class Node {
  private URL url;

  public URL getURL() {
    return url;
  }

  public void setURL(URL url) {
    this.url = url;
  }
}
