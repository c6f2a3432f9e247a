/*
 * Static string helpers: truncating text and file paths, detecting HTML and extracting title or
 * body content, turning line breaks into br tags, reading one key = value line from configuration
 * text, stripping quotes, extracting a JSON field, and word-wrapping. The HTML helpers share the
 * precompiled case-insensitive patterns below. The configuration and JSON lookups compile a new
 * pattern on each call because the key is part of the regex. The private constructor prevents
 * instances.
 */
package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringEscapeUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.text.WordUtils;

public abstract class IdeStringUtils {



  /**
   * Matches an opening br, p, a or title tag such as <br> or <a href=x>. The name must be followed
   * by whitespace or >, so <abbr>, <body> and <br/> do not match.
   */
  private static final Pattern PATTERN_OFTEN_HTML_ELEMENTS =
    Pattern.compile("\\<\\s*br(?:\\s[^\\<]*)?\\>|\\<\\s*p(?:\\s[^\\<]*)?\\>|\\<\\s*a(?:\\s[^\\<]*)?\\>|\\<\\s*title(?:\\s[^\\<]*)?\\>", Pattern.CASE_INSENSITIVE);

  private static final Pattern PATTERN_WELL_FORMED_HTML =
    Pattern.compile("^\\s*<\\s*html(?:\\s[^\\<]*)?\\>.*<\\s*\\/\\s*html\\s*>\\s*$", Pattern.CASE_INSENSITIVE);

  private static final Pattern PATTERN_HTML_ESCAPED_CHARS =
    Pattern.compile("\\&\\S+\\;", Pattern.CASE_INSENSITIVE);

  private static final Pattern PATTERN_HTML_TITLE =
    Pattern.compile("\\<\\s*title(?:\\s[^\\<]*)?\\>(.*)\\<\\s*\\/\\s*title\\s*\\>", Pattern.CASE_INSENSITIVE);

  private static final Pattern PATTERN_HTML_BODY =
    Pattern.compile("\\<\\s*body(?:\\s[^\\<]*)?\\>(.*)\\<\\s*\\/\\s*body\\s*\\>", Pattern.CASE_INSENSITIVE);

  public static final String GROOVY_PROJECT_CLASS_DIR = "grails.project.class.dir";
  public static final String GROOVY_PROJECT_TEST_CLASS_DIR = "grails.project.test.class.dir";
  public static final String GROOVY_PROJECT_TARGET_WORK_DIR = "grails.project.work.dir";

  private IdeStringUtils() {

  }

  public static String ellipsify (String text, int maxLength) {
    // The result can reach maxLength + 3 characters: "abcdef" with 3 gives "abc...". Text no
    // longer than maxLength is returned as is.
    return text.length() <= maxLength ? text : text.substring(0, maxLength) + "...";
  }

  public static String ellipsify(String text) {
    return ellipsify(text, 40);
  }

  public static String extractHtmlTitleContent(String text, String defaultTitle) {
    return extractHtmlTagContent(text, defaultTitle, PATTERN_HTML_TITLE);
  }

  public static String extractHtmlBodyContent(String text, String defaultValue) {
    return extractHtmlTagContent(text, defaultValue, PATTERN_HTML_BODY);
  }

  private static String extractHtmlTagContent(String text, String defaultValue, Pattern pattern) {
    String result = defaultValue;

    Matcher matcher = pattern.matcher(text);
    if (matcher.find()) {
      // Group 1 is greedy, so with several tag pairs the content runs from the first opening tag
      // to the last closing tag. Without DOTALL, content containing a line break does not match
      // and the default is returned. Entities are decoded only when an &...; sequence is present.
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

  public static boolean hasHtmlElements(@NotNull String text) {
    // True for a whole html document, for any entity such as &amp;, or for one of the common tags.
    // Plain text like a < b gives false.
    return PATTERN_WELL_FORMED_HTML.matcher(text).find() || PATTERN_HTML_ESCAPED_CHARS.matcher(text).find() || PATTERN_OFTEN_HTML_ELEMENTS.matcher(text).find();
  }

  public static String replaceWithHtmlLineBreaks(String html) {
    // \r\n is replaced first so a CRLF ending becomes one <br/>, not two. Lone \n and \r are
    // handled afterwards.
    return html.replace("\r\n", "<br/>").replace("\n", "<br/>").replace("\r", "<br/>");
  }

  public static String extractSingleStringGroovyParameterValue(String buildConfigFile, String groovyParameterName) {
    // The name is quoted with \Q...\E so dots match literally, and MULTILINE makes ^ and $ anchor
    // each line. For the line grails.project.work.dir = "target/work" the result keeps its quotes,
    // which unquoteString can strip. Because .* is greedy, trailing whitespace also stays in the
    // value. The method returns null when no line matches.
    Matcher matcher = Pattern.compile("^\\s*\\Q" + groovyParameterName + "\\E\\s*=\\s*(.*)\\s*$",
                                      Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(buildConfigFile);
    String result = null;
    if (matcher.find()) {
      result = matcher.group(1);
    }
    return result;
  }

  public static String extractSingleStringGroovyParameterValue(File buildConfigFile, String groovyParameterName) throws IOException {
    return extractSingleStringGroovyParameterValue(FileUtils.readFileToString(buildConfigFile), groovyParameterName);
  }


  /**
   * Strips out single leading and trailing quote if present.
   * In case of input "\"\"", output will be empty string.
   * @param str
   * @return string without leading/trailing quote characters
   */
  public static String unquoteString(final String str) {
    final String QUOTE = "\"";
    String ret = str;
    // The length check above 1 leaves a lone quote unchanged. Only one quote is removed from each
    // end, so a value wrapped in two quotes on each side keeps one quote on each side.
    if (ret != null && ret.length() > 1 && ret.startsWith(QUOTE) && ret.endsWith(QUOTE)) {
      // remove first and last char of result
      ret = ret.substring(1, ret.length() - 1);
    }
    return ret;
  }

  /**
   * Extracts the value of the given JSON field if the text looks like JSON containing it.
   *
   * @param fieldName
   * @param text
   * @return the unescaped field value if detected, otherwise the argument text itself
   */
  public static @NotNull String extractJSONFieldIfDetected(@NotNull  String fieldName, @NotNull String text) {
    // The value is either an object, captured without its braces in group 1, or a string, captured
    // in group 2. Both captures are lazy and stop at the first closing brace or quote not preceded
    // by a backslash. The name goes in as regex text, and without DOTALL the braces, name and
    // value must share one line. For {"msg":"hi \"x\""} group 2 is hi \"x\", which unescapes to hi
    // "x".
    String regex = String.format("^.*\\{.*\\\"%s\\\"\\s*\\:\\s*(?:\\{(.*?)(?<!\\\\)\\}|\\\"(.*?)(?<!\\\\)\\\").*\\}.*$", fieldName);
    Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    Matcher matcher = pattern.matcher(text);
    if (matcher.find()) {
      String group1 = matcher.group(1);
      String group2 = matcher.group(2);
      return StringEscapeUtils.unescapeJson(group1 == null ? group2 : group1);
    }
    return text;
  }

  public static String shortenFilePath(@NotNull File file, int maxLength) {
    return shortenFilePath(file.getAbsolutePath(), File.separator, maxLength);
  }

  static String shortenFilePath(String filePath, String separator, int maxLenght) {
    // simple shortening
    int lastSlash = filePath.lastIndexOf(separator);
    String parentPath = lastSlash < 0 ? null : filePath.substring(0, lastSlash);
    String fileName = lastSlash < 0 ? filePath : filePath.substring(lastSlash + 1, filePath.length());

    // The file name stays intact and the parent path is trimmed from the right. For
    // /home/user/projects/app/file.txt with separator / and limit 20, the parent keeps 20 - 8 - 4
    // = 8 characters, giving /home/us.../file.txt, exactly 20 long. A path without a separator is
    // returned whole. When the name plus .../ already reaches the limit, only the bare name is
    // returned.
    if (filePath.length() > maxLenght && parentPath != null) {
       String spacer = "..." + separator;

        // max length too small
        if (fileName.length() + spacer.length() >= maxLenght) {
          return fileName;
        }

        return parentPath.substring(0, maxLenght - fileName.length() - spacer.length()) + spacer + fileName;
    }

    return filePath;
  }

  public static String getWrappedText(String text, String separator, int lineWidthChars) {
    // Empty tokens are preserved, so blank lines between separators survive the join. Lines
    // shorter than lineWidthChars are kept. Others, including one exactly that long, are wrapped
    // with the separator as the line break, without splitting long words, and then trimmed.
    String[] lines = StringUtils.splitByWholeSeparatorPreserveAllTokens(text, separator);

    List<String> resultLines = new ArrayList<String>();
    for (String line : lines) {
      if (line.length() < lineWidthChars) {
        // wrap only lines that are too long
        resultLines.add(line);
      } else {
        resultLines.add(WordUtils.wrap(line, lineWidthChars, separator, false).trim());
      }
    }

    return StringUtils.join(resultLines, separator);
  }

}
