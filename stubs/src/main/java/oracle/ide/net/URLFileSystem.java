package oracle.ide.net;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/** Stand-in for JDeveloper's URLFileSystem, over the local file system (file: URLs). */
public class URLFileSystem {
  public static boolean exists(URL url) {
    return toFile(url).exists();
  }

  public static boolean delete(URL url) {
    return toFile(url).delete();
  }

  public static boolean mkdirs(URL url) {
    File f = toFile(url);
    return f.isDirectory() || f.mkdirs();
  }

  static File toFile(URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
