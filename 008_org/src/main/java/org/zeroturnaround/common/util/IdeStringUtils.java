package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.WordUtils;
import org.jetbrains.annotations.NotNull;

/**
 * IDE string utils
 */
public abstract class IdeStringUtils {
    private IdeStringUtils() {
    }

    /**
     * Shortens given string to no more than given maximum characters,
     * by adding ... suffix if necessary.
     *
     * @param text        text to process
     * @param maxLength maximum length of output, may be lower
     * @return formatted text
     */
    public static String ellipsify(final String text, final int maxLength) {
        // The result can exceed maxLength by the 3-character suffix: a 45-character text with
        // maxLength 40 becomes 43 characters. A negative maxLength makes substring throw.
        return (text.length() <= maxLength) ? (text) : (text.substring(0, maxLength) + "...");
    }

    /**
     * Shortens given string to no more than 40 characters,
     * by adding ... suffix if necessary.
     * See {@link org.zeroturnaround.common.util.IdeStringUtils#ellipsify(String, int)} for more info.
     *
     * @param text text to process
     * @return ellipsified text
     */
    public static String ellipsify(final String text) {
        return ellipsify(text, 40);
    }
    
    /**
     * This matches only opening br, p, a and title tags, and attributes must follow whitespace. So
     * "<pre>", "<abbr>" and "<br/>" do not match, while "<br>" and "<br />" do. Closing tags are
     * not matched.
     */
    private static final Pattern PATTERN_OFTEN_HTML_ELEMENTS = Pattern.compile("\\<\\s*br(?:\\s[^\\<]*)?\\>|\\<\\s*p(?:\\s[^\\<]*)?\\>|" +
                    "\\<\\s*a(?:\\s[^\\<]*)?\\>|\\<\\s*title(?:\\s[^\\<]*)?\\>",
            Pattern.CASE_INSENSITIVE);
    /**
     * The whole text must be one html element, apart from surrounding whitespace. Without DOTALL,
     * '.' stops at line breaks, so content spread over several lines does not match.
     */
    private static final Pattern PATTERN_WELL_FORMED_HTML = Pattern.compile("^\\s*<\\s*html(?:\\s[^\\<]*)?\\>.*<\\s*\\/\\s*html\\s*>\\s*$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Any '&' followed by non-space characters and ';' counts. "&amp;" matches, but so does
     * "R&D;".
     */
    private static final Pattern PATTERN_HTML_ESCAPED_CHARS = Pattern.compile("\\&\\S+\\;", Pattern.CASE_INSENSITIVE);
    /**
     * The title must open and close on one line. The greedy group reaches the last closing title
     * tag on that line.
     */
    private static final Pattern PATTERN_HTML_TITLE = Pattern.compile("\\<\\s*title(?:\\s[^\\<]*)?\\>(.*)\\<\\s*\\/\\s*title\\s*\\>",
            Pattern.CASE_INSENSITIVE);
    /**
     * DOTALL lets the body span lines. The greedy group runs to the last closing body tag.
     */
    private static final Pattern PATTERN_HTML_BODY = Pattern.compile("\\<\\s*body(?:\\s[^\\<]*)?\\>(.*)\\<\\s*\\/\\s*body\\s*\\>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static String extractHtmlTitleContent(String text, String defaultTitle) {
        return extractHtmlTagContent(text, defaultTitle, PATTERN_HTML_TITLE);
    }

    public static String extractHtmlBodyContent(String text, String defaultValue) {
        return extractHtmlTagContent(text, defaultValue, PATTERN_HTML_BODY);
    }

    /**
     * defaultValue is returned unchanged when the tag is absent. Tag content is unescaped only
     * when it holds an entity-like sequence.
     */
    private static String extractHtmlTagContent(String text, String defaultValue, Pattern pattern) {
        String result = defaultValue;
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            result = matcher.group(1);
            result = hasHtmlEscapedChars(result) ? StringEscapeUtils.unescapeHtml4(result) : result;
        }

        return result;
    }

    public static boolean hasHtmlEscapedChars(String text) {
        return PATTERN_HTML_ESCAPED_CHARS.matcher(text).find();
    }

    public static boolean isWellFormedHtml(@NotNull String text) {
        return PATTERN_WELL_FORMED_HTML.matcher(text).find();
    }
    /**
     * Checks if {@code text} contains html tags. We take it as heuristic, which returns
     * {@code true} if {@code text} is well-formed html (with one {@code html} root tag) or 
     * contains any escaped html characters (like &amp;quot;) or 
     * it contains one of the often used html tags in plain texts.
     *  See {@link IdeStringUtils#PATTERN_OFTEN_HTML_ELEMENTS} for the set of the often used html tags (excluding escaped html characters).
     * @see IdeStringUtils#isWellFormedHtml(java.lang.String)
     * @see IdeStringUtils#hasHtmlEscapedChars(java.lang.String) 
     * @see IdeStringUtils#PATTERN_OFTEN_HTML_ELEMENTS
     * @param text text to check
     * @return true if {@code text} contains html tags
     */

    public static boolean hasHtmlElements(@NotNull String text) {
        // The result equals isWellFormedHtml || hasHtmlEscapedChars || the often-used-tags check.
        return PATTERN_WELL_FORMED_HTML.matcher(text).find() ||
                PATTERN_HTML_ESCAPED_CHARS.matcher(text).find() ||
                PATTERN_OFTEN_HTML_ELEMENTS.matcher(text).find();
    }

    /**
     * replace "\r\n", "\n", "\r" with "<br/>"
     */
    public static String replaceWithHtmlLineBreaks(String html) {
        // "\r\n" must be replaced first, or it would turn into two breaks.
        html = html.replace("\r\n", "<br/>");
        html = html.replace("\n", "<br/>");
        html = html.replace("\r", "<br/>");
        return html;
    }

    /**
     * \Q...\E makes dots in the name literal. Matching is case-insensitive and the first matching
     * line wins. The value is the rest of that line as written, including quotes and trailing
     * spaces. The result is null when the parameter is absent.
     */
    public static String extractSingleStringGroovyParameterValue(String buildConfigFile, String groovyParameterName) {
        Matcher matcher = Pattern
                .compile(
                        "^\\s*\\Q" + groovyParameterName + "\\E\\s*=\\s*(.*)\\s*$",
                        Pattern.MULTILINE + Pattern.CASE_INSENSITIVE).matcher(buildConfigFile);
        String result = null;
        if (matcher.find()) {
            result = matcher.group(1);
        }
        return result;
    }

    /**
     * extracts single string parameter value from build config file
     */
    public static String extractSingleStringGroovyParameterValue(File buildConfigFile, String groovyParameterName) throws IOException {
        // The file is read with the platform default charset.
        return extractSingleStringGroovyParameterValue(FileUtils.readFileToString(buildConfigFile, Charset.defaultCharset()), groovyParameterName);
    }

    public static String unquoteString(String str) {
        if (str != null) {
            // One pair of surrounding double quotes is stripped: "\"abc\"" gives abc. A lone quote
            // and single-quoted text are left as they are.
            if (str.length() > 1 && str.startsWith("\"") && str.endsWith("\"")) {
                str = str.substring(1, str.length() - 1);// unquote string
            }
        }
        return str;
    }

    /**
     * Tries parsing given field (named {@code fieldName} of given json text and in case the field can be well detected returns its value.
     * <br/>
     * <br/>
     * Current implementation can process only simple text values and value which is single json object.
     * Any other types of values such as array are not supported.<br/>
     * This method can be used for detecting some known values from unknown json text
     * when we can't rely on some specific parser.
     * <br/><br/>
     * Possible examples of detectable values:
     * <pre>{@code
     * {"status": "ERROR", "unactualResponse":true}
     * {"status": "NOT_FOUND"}
     * {"status": {"key": "NOT_FOUND"}} -> returns ""key": "NOT_FOUND""
     * {"status":"NOT_FOUND"} -> returns "NOT_FOUND"
     * }</pre>
     * So given "ERROR" or "NOT_FOUND" you can anticipate requested status values.
     *
     * @param fieldName name of the field to look for
     * @param text json text
     * @return the detected field value, or {@code text} if not detected
     */
    public static @NotNull String extractJSONFieldIfDetected(@NotNull String fieldName, @NotNull String text) {
        // fieldName goes into the regex unquoted, so regex metacharacters in it take effect. An
        // object value ends at the first unescaped '}', so a nested object is cut short. (?<!\\)
        // keeps an escaped quote inside a string value. Without DOTALL, the field and a later '}'
        // must share a line. When nothing matches, the input itself is returned.
        String regex = String.format("^.*\\{.*\\\"%s\\\"\\s*\\:\\s*(?:\\{(.*?)(?<!\\\\)\\}|\\\"(.*?)(?<!\\\\)\\\").*\\}.*$", fieldName);
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex, java.util.regex.Pattern.MULTILINE + java.util.regex.Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String group1 = matcher.group(1);
            String group2 = matcher.group(2);
            // Exactly one group is set: group 1 for an object value, group 2 for a string value.
            return StringEscapeUtils.unescapeJson(group1 == null ? group2 : group1);
        }
        return text;
    }
    
    /***
     * Internal string presentation of file absolute path, potentially truncated for the sake of UI
     * @param file file to present
     * @param maxLength maximum length of the result
     * @return the possibly shortened path
     */
    public static String shortenFilePath(@NotNull final File file, final int maxLength) {
        return shortenFilePath(file.getAbsolutePath(), File.separator, maxLength);
    }
    
    /**
     * With "/" as separator, "/a/bbbb/file.txt" and maxLenght 14 give "/a" + ".../" + "file.txt" =
     * "/a.../file.txt", exactly 14 characters. A path with no separator is returned whole, however
     * long.
     */
    static String shortenFilePath(final String filePath, final String separator, final int maxLenght) {
        final int lastSlash = filePath.lastIndexOf(separator);
        final String parentPath = (lastSlash < 0) ? (null) : (filePath.substring(0, lastSlash));
        final String fileName = (lastSlash < 0) ? (filePath) : (filePath.substring(lastSlash + 1, filePath.length())); 

        if (filePath.length() <= maxLenght || parentPath == null) {
            return filePath;
        } else {
            final String spacer = "..." + separator;
            // When the name plus the spacer already reaches maxLenght, the bare name is returned,
            // and it may exceed maxLenght. Otherwise the path is longer than maxLenght, so the
            // parent is longer than the kept prefix and substring stays in range.
            if (fileName.length() + spacer.length() >= maxLenght) {
                // return name with no truncations
                return fileName;
            } else {
                // return path and name with added ellipses for the sake of UI readability 
                return parentPath.substring(0, maxLenght - fileName.length() - spacer.length()) + spacer + fileName;
            }
        }
    }

    /**
     * Lines shorter than lineWidthChars are kept as they are. Longer lines are wrapped at spaces
     * with the same separator and then trimmed, and words longer than the width are not broken.
     * Adjacent separators keep their empty line. A null text makes the loop throw.
     */
    public static String getWrappedText(String text, String separator, int lineWidthChars) {
        String[] lines = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(text, separator);
        List<String> resultLines = new ArrayList<String>();
        for (String line : lines) {
            if(line.length() < lineWidthChars) {
                resultLines.add(line);
            } else {
                resultLines.add(WordUtils.wrap(line, lineWidthChars, separator, false).trim());
            }
        }
        return org.apache.commons.lang3.StringUtils.join(resultLines, separator);
    }

    /*
     * Constants for grails 
     */
    public static final String GROOVY_PROJECT_CLASS_DIR="grails.project.class.dir";
    public static final String GROOVY_PROJECT_TEST_CLASS_DIR="grails.project.test.class.dir";
    public static final String GROOVY_PROJECT_TARGET_WORK_DIR="grails.project.work.dir";
}
