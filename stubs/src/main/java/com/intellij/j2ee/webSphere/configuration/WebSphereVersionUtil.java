package com.intellij.j2ee.webSphere.configuration;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for IntelliJ IDEA Ultimate's WebSphereVersionUtil: the version from HOME/properties/version/WAS.product. */
public class WebSphereVersionUtil {
  public static WebSphereVersion createVersion(File home) {
    try {
      Matcher m = Pattern.compile("<version>(\\d+)\\.(\\d+)").matcher(new String(Files.readAllBytes(new File(home, "properties/version/WAS.product").toPath())));
      return m.find() ? new WebSphereVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))) : null;
    } catch (Exception e) {
      return null;
    }
  }
}
