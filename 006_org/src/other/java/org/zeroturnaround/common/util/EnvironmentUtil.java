/*
 * Reads the operating system, architecture and Java version from system properties once, at class
 * initialization, and serves the cached values through static getters. Only is64Bit can test a
 * caller-supplied architecture string instead.
 */
package org.zeroturnaround.common.util;

import java.util.Locale;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.Maybe;

public class EnvironmentUtil {

  private static final int java = evalJavaVersion();
  private static final boolean isWindows = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).contains("NDOWS");
  private static final boolean isMac = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).contains("MAC");
  private static final boolean isLinux = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).contains("LINUX");
  private static final boolean isAmd64 = "amd64".equals(System.getProperty("os.arch"));
  private static final String OS_ARCH = System.getProperty("os.arch", "");

  public static boolean isWindows() {
    return isWindows;
  }

  public static boolean isLinux() {
    return isLinux;
  }

  public static boolean isMac() {
    return isMac;
  }

  public static boolean is64Bit() {
    return is64Bit(null);
  }

  public static boolean is64Bit(String osArch) {
    // A null or whitespace-only argument falls back to os.arch. Otherwise any value containing 64
    // counts, so x86_64, amd64 and aarch64 all give true.
    return Maybe.nullable(StringUtils.trimToNull(osArch)).getOrElse(OS_ARCH).contains("64");
  }

  private static int evalJavaVersion() {
    String version = System.getProperty("java.specification.version");
    // Handles both numbering schemes: 1.8 yields its second part, 8, while 11 has no dot and
    // parses to 11. hasJava7 compares this result with 7.
    if (version.indexOf('.') != -1) {
      String minor = version.split("\\.")[1];
      return Integer.parseInt(minor);
    } else {
      return Integer.parseInt(version);
    }
  }

  public static boolean hasJava7() {
    return java >= 7;
  }

  public static boolean isAmd64() {
    return isAmd64;
  }

}
