/*
 * Provides OS, architecture and Java-version flags, computed once at class load from a freshly
 * initialised set of system properties. getProperties obtains that set by briefly resetting the
 * System properties to null, which makes the JVM rebuild its defaults, and then restores the
 * caller's set. Values changed through System.setProperty before this class loads therefore do not
 * affect detection. The static fields read cleanProp in declaration order, so it must be
 * initialised first.
 */
package org.zeroturnaround.common.util;

import java.util.Locale;
import java.util.Properties;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.Maybe;

/**
 * System enviroment helpers.
 *
 * For getting the system properties. Rewritten to use System properties that user hasn't touched.
 */
public class EnvironmentUtil {

    /**
     * Must stay the first static field, because every field below reads it during class
     * initialisation.
     */
    private static final Properties cleanProp = getProperties();

    private static final int java = evalJavaVersion();

    /**
     * Matching "NDOWS" after uppercasing accepts any os.name such as "Windows 10".
     */
    private static final boolean isWindows =
            cleanProp.getProperty( "os.name" ).toUpperCase( Locale.ENGLISH ).contains( "NDOWS" );

    private static final boolean isMac =
            cleanProp.getProperty( "os.name" ).toUpperCase( Locale.ENGLISH ).contains( "MAC" );

    private static final boolean isLinux =
            cleanProp.getProperty( "os.name" ).toUpperCase( Locale.ENGLISH ).contains( "LINUX" );

    private static final boolean isAmd64 =
            "amd64".equals( cleanProp.getProperty( "os.arch" ) );

    private static final String OS_ARCH =
            cleanProp.getProperty("os.arch", "");

    public static boolean isWindows(){
        return isWindows;
    }

    public static boolean isLinux(){
        return isLinux;
    }

    public static boolean isMac(){
        return isMac;
    }

    public static boolean is64Bit() {
        return is64Bit(null);
    }

    /**
     * A null or blank argument falls back to this JVM's os.arch. Any "64" substring counts, so
     * "amd64", "aarch64" and "ppc64le" all return true.
     */
    public static boolean is64Bit(String osArch) {
        return Maybe.nullable(StringUtils.trimToNull(osArch)).getOrElse(OS_ARCH).contains("64");
    }

    private static Properties getProperties() {
        Properties o = System.getProperties();
        // Passing null makes the current property set be reinitialised with defaults. The original
        // object is put back right after, and until then the whole JVM sees the default set.
        System.setProperties( null );
        Properties result = System.getProperties();
        System.setProperties( o );

        return result;
    }

    /**
     * "1.8.0_292" takes the single character at index 2, giving 8. Otherwise the leading run
     * before the first dot or dash is used: "17.0.2" gives 17, "21-ea" gives 21 and "22" gives 22.
     */
    private static int evalJavaVersion() {
        String version = cleanProp.getProperty( "java.version" );
        if ( version.startsWith( "1." ) ) {
            return Integer.parseInt( version.substring( 2, 3 ) );
        } else {
            int dotPos = version.indexOf( '.' );
            int dashPos = version.indexOf( '-' );
            return Integer.parseInt( version.substring( 0, dotPos > -1 ? dotPos : (dashPos > -1 ? dashPos : version.length() ) ) );
        }
    }

    public static boolean hasJava17() {
        return java >= 17;
    }

    /**
     * @return whether it's likely this is windows64 or linux64
     */
    public static boolean isAmd64() {
        return isAmd64;
    }

}
