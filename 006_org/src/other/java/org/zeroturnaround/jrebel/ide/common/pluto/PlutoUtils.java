/*
 * Helpers for the text manuals: reading bundled resources, expanding function sections into
 * shell-specific escaping, naming the current OS with the lowercase keys PlutoMacro expects, and
 * building the property sets for the CLI and remote manuals. Properties left unset here fall back
 * to PlutoMacro defaults in ManualPanel.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.FilenameUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringEscapeUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.SystemUtils;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public final class PlutoUtils {

    public static final String RESOURCE_CLI = "manual_cli.txt";
    public static final String RESOURCE_REMOTE = "manual_remote.txt";

    private PlutoUtils() {
    }

    /**
     * Matches sections of the form <${name{body}}$>. DOTALL lets the body span lines, and the
     * reluctant .*? stops at the first closing }}$>, so neighbouring sections stay separate.
     */
    private static final Pattern FUNC_PATTERN = Pattern.compile("\\<\\$\\{(\\w+)\\{(.*?)\\}\\}\\$\\>", Pattern.DOTALL | Pattern.MULTILINE);

    /**
     * Copies the text between matches unchanged and replaces each whole section with its
     * transformed body; "x <${bashs{a b}}$> y" becomes "x a\ b y".
     */
    public static String processProcSections(String text) {
        StringBuilder result = new StringBuilder(text.length());
        int endPos = 0;
        Matcher matcher = FUNC_PATTERN.matcher(text);
        while (matcher.find()) {
            result.append(text.substring(endPos, matcher.start()));
            String name = matcher.group(1);
            String body = matcher.group(2);
            switch (name) {
            case "bashs":
                body = escapeSpacesInBashText(body);
                break;
            case "bashds":
                body = doubleEscapeSpacesInBashText(body);
                break;
            case "cmds":
                body = escapeSpacesInCmdText(body);
                break;
            case "squotes":
                body = wrapInQuotesIfSpaces(body);
                break;
            default:
                // An unknown function name aborts with an Error instead of leaving the section in
                // the output.
                throw new Error("Unknown function in Pluto script [" + name + ']');
            }
            result.append(body);
            endPos = matcher.end();
        }
        // Appends whatever follows the last section, or the whole text when there are no sections.
        result.append(text.substring(endPos, text.length()));
        return result.toString();
    }

    /**
     * Single-quotes the body only if it contains a space: "a b" becomes 'a b', while "ab" stays as
     * it is.
     */
    private static String wrapInQuotesIfSpaces(String body) {
        if (body.contains(" ")) {
            return String.format("'%s'", body);
        }
        return body;
    }

    public static String escapeSpacesInBashText(String text) {
        return text.replace(" ", "\\ ");
    }

    public static String doubleEscapeSpacesInBashText(String text) {
        // Each space becomes three backslashes followed by the space, so "a b" becomes a\\\ b.
        return text.replace(" ", "\\\\\\ ");
    }

    public static String escapeSpacesInCmdText(String text) {
        // Each space gets a caret before it, so "a b" becomes a^ b.
        return text.replace(" ", "^ ");
    }

    /**
     * The name is resolved relative to this class's package. A missing resource returns null, a
     * read failure is rethrown unchecked, and the stream is closed in every case.
     */
    public static String readResource(String resourceName) {
        InputStream in = PlutoUtils.class.getResourceAsStream(resourceName);
        if (in == null) {
            return null;
        }

        try {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException ex) {
            throw new RuntimeException("Can't read '" + resourceName + "'", ex);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * The returned names match the lowercase OS keys used by JREBEL_LIB; any other OS gives null.
     */
    public static String getOSName() {
        if (SystemUtils.IS_OS_LINUX) {
            return "linux";
        } else if (SystemUtils.IS_OS_MAC) {
            return "macos";
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return "windows";
        } else {
            return null;
        }
    }

    @NotNull
    public static Properties createPropertiesCli(@Nullable File jrebelAgent) {
        Properties result = new Properties();
        File jrebelBaseDir = JRebelCommon.getUserHomeDir();

        if (jrebelAgent != null) {
            // An agent file without a parent gives an empty folder path.
            String agentPath = FilenameUtils.normalize(jrebelAgent.getParent() == null ? "" : jrebelAgent.getParent());
            result.setProperty(PlutoMacro.JREBEL_JAR_FOLDER.getName(), agentPath);
            result.setProperty(PlutoMacro.JREBEL_JAR_FOLDER_ESCAPED.getName(), StringEscapeUtils.escapeJava(agentPath));
            result.setProperty(PlutoMacro.JREBEL_JAR_FULL_PATH.getName(), FilenameUtils.normalize(jrebelAgent.getAbsolutePath()));
        }
        if (jrebelBaseDir != null) {
            result.setProperty(PlutoMacro.JREBEL_BASE.getName(), FilenameUtils.normalize(jrebelBaseDir.getAbsolutePath()));
        }

        return result;
    }

    @NotNull
    public static Properties createPropertiesRemote(@NotNull String osName) {
        Properties result = new Properties();
        result.setProperty(PlutoMacro.JAVA_EXTRA_OPTIONS.getName(), "-Drebel.remoting_plugin=true");
        result.setProperty(PlutoMacro.JAVA_EXTRA_OPTIONS_D.getName(), "-J-Drebel.remoting_plugin=true");

        if (osName.equalsIgnoreCase("windows")) {
            result.setProperty(PlutoMacro.JREBEL_JAR_FULL_PATH.getName(), "[C:\\path\\to\\]jrebel.jar");
        }

        return result;
    }
}
