package oracle.ide.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for JDeveloper's URLPath: an ordered list of directory URLs. */
public class URLPath {
  private final List<URL> entries = new ArrayList<URL>();

  public URLPath(List<URL> entries) {
    this.entries.addAll(entries);
  }

  public List<URL> asList() {
    return new ArrayList<URL>(entries);
  }

  public URL getFirstEntry() {
    return entries.isEmpty() ? null : entries.get(0);
  }
}
