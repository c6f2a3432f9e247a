/*
 * Detects the operating system, CPU architecture and Java major version once, when the class
 * initializes, and exposes them through static queries. The values come from a freshly
 * reinitialized system property set built by getProperties, not from the live one. The static
 * field order is required: cleanProp must be set before evalJavaVersion and getOS read it, and log
 * must be set before getOS may log.
 */
package org.zeroturnaround.common.util;

import java.util.Locale;
import java.util.Properties;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class EnvironmentUtil {

    public static final Log log = JRebelClientAdapter.getInstance().getLogger(EnvironmentUtil.class);
    public enum OS {
        MAC,
        WINDOWS,
        LINUX,
        UNKNOWN
    }

    private static final Properties cleanProp = getProperties();
    private static final int java = evalJavaVersion();
    private static final OS OS_NAME = getOS(cleanProp.getProperty("os.name", ""));
    private static final String OS_ARCH = cleanProp.getProperty("os.arch", "");

    public static boolean isWindows() {
        return OS_NAME == OS.WINDOWS;
    }

    public static boolean isLinux() {
        return OS_NAME == OS.LINUX;
    }

    public static boolean isMac() {
        return OS_NAME == OS.MAC;
    }

    /** Whether an os.arch value ("amd64", "x86_64", "aarch64", "x86") names a 64-bit architecture. */
    public static boolean is64Bit(String osArch) {
        return osArch != null && osArch.contains("64");
    }

    public static OS getOs() {
        return OS_NAME;
    }

    public static String getOsArch() {
        return OS_ARCH;
    }

    private static Properties getProperties() {
        Properties original = System.getProperties();
        // Passing null makes System reinitialize its properties. The original object is then put
        // back, so the rest of the program keeps its own Properties instance.
        System.setProperties(null);
        Properties result = System.getProperties();
        System.setProperties(original);
        return result;
    }

    private static int evalJavaVersion() {
        String version = cleanProp.getProperty("java.version");
        // For "1.8.0_292" the single digit after "1." is taken, giving 8. "17.0.2" is cut at the
        // first dot (17), "19-ea" at the dash (19), and "21" is used whole.
        if (version.startsWith("1.")) {
            return Integer.parseInt(version.substring(2, 3));
        } else {
            final int dotPos = version.indexOf('.');
            final int dashPos = version.indexOf('-');
            return Integer.parseInt(version.substring(0, dotPos > -1 ? dotPos : dashPos > -1 ? dashPos : version.length()));
        }
    }

    public static boolean hasJava17() {
        return java >= 17;
    }

    public static boolean hasJava19() {
        return java >= 19;
    }

    public static OS getOS(String osName) {
        // Case-insensitive substring tests run in order: "Mac OS X" gives MAC, and "Windows 10"
        // matches "NDOWS" to give WINDOWS. Anything else is logged and mapped to UNKNOWN.
        if (osName.toUpperCase(Locale.ENGLISH).contains("MAC") || osName.toUpperCase(Locale.ENGLISH).contains("DARWIN"))
            return OS.MAC;
        else if (osName.toUpperCase(Locale.ENGLISH).contains("NDOWS"))
            return OS.WINDOWS;
        else if (osName.toUpperCase(Locale.ENGLISH).contains("LINUX"))
            return OS.LINUX;
        else {
            log.info("Parsing from unknown os: {}", osName);
            return OS.UNKNOWN;
        }
    }
}
