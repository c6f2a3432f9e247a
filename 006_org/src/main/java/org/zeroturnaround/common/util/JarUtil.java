/*
 * Reads single main-section attributes from a JAR manifest and formats build timestamps. Every
 * public getter passes a standard or custom attribute name to getJarManifestEntry. That method
 * opens the JAR, reads the value and closes it, so each call reopens the file and nothing is
 * cached. A failure of any kind yields null rather than an exception. getJarSpecificationVersion
 * turns that null into a default Version.
 */
package org.zeroturnaround.common.util;

import java.io.File;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;

public class JarUtil {

  private static final Attributes.Name JREBEL_IMPLEMENTATION = new Attributes.Name("JRebel-Implementation");

  public static String getJarSpecificationTitle(File file) {
    return getJarManifestEntry(file, Attributes.Name.SPECIFICATION_TITLE);
  }

  public static String getJarImplementationTitle(File file) {
    return getJarManifestEntry(file, Attributes.Name.IMPLEMENTATION_TITLE);
  }

  public static String getJRebelImplementation(File file) {
    return getJarManifestEntry(file, JREBEL_IMPLEMENTATION);
  }

  public static @NotNull Version getJarSpecificationVersion(File file) {
    String specVer = getJarSpecificationVersionString(file);
    // A missing, unreadable or blank Specification-Version becomes 0.0.0, so the caller always
    // gets a non-null Version and the constructor never receives null or whitespace.
    if (specVer == null || "".equals(specVer.trim())) {
      return new Version("0.0.0");
    }
    return new Version(specVer);
  }

  public static String getJarSpecificationVersionString(File file) {
    return getJarManifestEntry(file, Attributes.Name.SPECIFICATION_VERSION);
  }

  public static String getJarImplementationVersionString(File file) {
    return getJarManifestEntry(file, Attributes.Name.IMPLEMENTATION_VERSION);
  }

  /**
   * Converts "201503111918" to "2015-03-11 19:18"
   * @param dateTime
   * @return human-readable timestamp, or empty string, if argument is null, or argument itself, if does not match expected timestamp format.
   */
  public static @NotNull String jrebelBuildTimestamp2HumanView(@Nullable String dateTime) {
    String result = "";
    if (dateTime != null) {
      // Anchored with ^ and $, so only a string of exactly twelve digits matches, split into
      // groups of four, two, two, two and two digits. Any other non-null input falls through and
      // is returned unchanged.
      Pattern timestampPattern = Pattern.compile("^(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)$");
      Matcher matcher = timestampPattern.matcher(dateTime);
      if (matcher.find()) {
        return matcher.group(1) + '-' + matcher.group(2) + '-' + matcher.group(3) + ' ' + matcher.group(4) + ':' + matcher.group(5);
      }
      result = dateTime;
    }
    return result;
  }

  /**
   * Any exception is caught and reported as null, the same result as an absent attribute. This
   * includes an unreadable file, or a JAR without a manifest, where getManifest returns null.
   */
  private static String getJarManifestEntry(File file, Attributes.Name field) {
    try {
      JarFile jar = new JarFile(file);
      try {
        Attributes manifest = jar.getManifest().getMainAttributes();
        return manifest.getValue(field);
      } finally {
        if (jar != null) {
          jar.close();
        }
      }
    } catch (Exception e) {
      return null;
    }
  }
}
