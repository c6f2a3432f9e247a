package oracle.javatools.data;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for JDeveloper's HashStructure: a tree of named values. */
public class HashStructure {
  private final Map<String, Object> values = new HashMap<String, Object>();

  public static HashStructure newInstance() {
    return new HashStructure();
  }

  public synchronized String getString(String name) {
    Object v = values.get(name);
    return v == null ? null : v.toString();
  }

  public synchronized void putString(String name, String value) {
    if (value == null) values.remove(name); else values.put(name, value);
  }

  public synchronized URL getURL(String name) {
    return (URL) values.get(name);
  }

  public synchronized void putURL(String name, URL value) {
    values.put(name, value);
  }

  public synchronized HashStructure getHashStructure(String name) {
    return (HashStructure) values.get(name);
  }

  public synchronized HashStructure getOrCreateHashStructure(String name) {
    HashStructure h = getHashStructure(name);
    if (h == null) values.put(name, h = new HashStructure());
    return h;
  }
}
