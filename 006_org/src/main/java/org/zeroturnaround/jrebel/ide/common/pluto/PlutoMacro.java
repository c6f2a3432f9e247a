/*
 * Names the placeholders that ManualPanel fills in whenever its properties lack them, each paired
 * with a fallback text returned by getDefault(os, jvm). Most entries ignore the OS and JVM, while
 * the two native library entries build a path from them.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.Locale;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringEscapeUtils;

public enum PlutoMacro {
    JREBEL_BASE("jrebel.base", "[/USER_HOME/].jrebel"),
    JREBEL_JAR_FOLDER("jrebel.home.jar", "[JRebel root folder]"),
    JREBEL_JAR_FOLDER_ESCAPED("jrebel.home.jar.escaped", "[JRebel root folder]"),
    JAVA_EXTRA_OPTIONS("java.extra.options", ""),
    JAVA_EXTRA_OPTIONS_D("java.extra.options.d", ""),
    JREBEL_JAR_FULL_PATH("jrebel.path.to.jar", "[/path/to/]jrebel.jar"),
    /**
     * Lowercases the OS and picks the library by OS and bitness; any JVM string other than "32-bit
     * JVM" gets the 64-bit file, and an unknown OS falls back to "<unknown>". "Windows" with
     * "32-bit JVM" gives \lib\jrebel32.dll.
     */
    JREBEL_LIB("jrebel.lib", "<unknown>") {
        @Override
        public String getDefault(String os, String jvm) {
            os = os.toLowerCase(Locale.US);
            String jvm32 = "32-bit JVM";
            if ("windows".equals(os)) {
                if (jvm32.equals(jvm)) {
                    return "\\lib\\jrebel32.dll";
                } else {
                    return "\\lib\\jrebel64.dll";
                }
            } else if ("macos".equals(os)) {
                if (jvm32.equals(jvm)) {
                    return "/lib/libjrebel32.dylib";
                } else {
                    return "/lib/libjrebel64.dylib";
                }
            } else if ("linux".equals(os)) {
                if (jvm32.equals(jvm)) {
                    return "/lib/libjrebel32.so";
                } else {
                    return "/lib/libjrebel64.so";
                }
            }
            return getDefault();
        }
    },
    /**
     * Applies Java string escaping to the JREBEL_LIB value, so the Windows 64-bit path
     * \lib\jrebel64.dll becomes \\lib\\jrebel64.dll.
     */
    JREBEL_LIB_ESCAPED("jrebel.lib.escaped", "<unknown>") {
        @Override
        public String getDefault(String os, String jvm) {
            String s = JREBEL_LIB.getDefault(os, jvm);
            return StringEscapeUtils.escapeJava(s);
        }
    },
    ;

    PlutoMacro(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    private final String name;
    private final String defaultValue;

    /**
     * The raw fallback, protected so that overriding constants can return it.
     */
    protected String getDefault() {
        return defaultValue;
    }

    public String getDefault(String os, String jvm) {
        return getDefault();
    }

    public String getName() {
        return name;
    }
}
