package org.zeroturnaround.javarebel.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

public class FrameworkVersionDetectors {

  /**
   * @return the manifest of the jar (or directory) that the class was loaded from
   */
  public static Manifest manifest(Class<?> klass) throws IOException {
    String classFile = "/" + klass.getName().replace('.', '/') + ".class";
    String url = String.valueOf(klass.getResource(classFile));
    if (!url.endsWith(classFile)) {
      throw new IOException("No class file for " + klass.getName());
    }
    try (InputStream in = new URL(url.substring(0, url.length() - classFile.length()) + "/META-INF/MANIFEST.MF").openStream()) {
      return new Manifest(in);
    }
  }
}
