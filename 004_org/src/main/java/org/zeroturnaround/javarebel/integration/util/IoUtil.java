package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class IoUtil {

  /**
   * @return all bytes of the stream (closed afterwards), or null when reading fails
   */
  public static byte[] getBytesAndClose(InputStream in) {
    try {
      return in.readAllBytes();
    } catch (IOException e) {
      return null;
    } finally {
      try {
        in.close();
      } catch (IOException ignored) {
      }
    }
  }

  public static URL getURL(File file) {
    try {
      return file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(file.toString(), e);
    }
  }
}
