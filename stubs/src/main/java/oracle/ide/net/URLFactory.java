package oracle.ide.net;

import java.net.MalformedURLException;
import java.net.URL;

/** Stand-in for JDeveloper's URLFactory. */
public class URLFactory {
  public static URL newURL(URL directory, String relativeSpec) {
    try {
      String base = directory.toString();
      return new URL(base.endsWith("/") ? base + relativeSpec : base + "/" + relativeSpec);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
