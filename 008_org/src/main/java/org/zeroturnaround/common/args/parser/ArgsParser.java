package org.zeroturnaround.common.args.parser;

import java.util.ArrayList;
import java.util.List;

/** Splits a command line into its arguments, keeping where each stands. */
public class ArgsParser {

  public static class ArgWithWhitespace {
    /** The argument as written (quotes kept). */
    public final String value;
    /** Where the argument starts in the command line. */
    public final int start;
    /** Where the whitespace after the argument ends. */
    public final int end;

    ArgWithWhitespace(String value, int start, int end) {
      this.value = value;
      this.start = start;
      this.end = end;
    }
  }

  public static class ParsedArgs {
    public final List<ArgWithWhitespace> args;
    /** The whitespace that separates the arguments. */
    public final String separator;

    ParsedArgs(List<ArgWithWhitespace> args, String separator) {
      this.args = args;
      this.separator = separator;
    }
  }

  /**
   * @param propertySupport the command line is a property value: a backslash before a line break continues it
   */
  public static ParsedArgs parse(String cmdline, boolean propertySupport) {
    List<ArgWithWhitespace> args = new ArrayList<ArgWithWhitespace>();
    String separator = null;
    int n = cmdline.length();
    int i = skipWhitespace(cmdline, 0, propertySupport);
    while (i < n) {
      int start = i;
      boolean quoted = false;
      while (i < n && (quoted || !isWhitespace(cmdline, i, propertySupport))) {
        char c = cmdline.charAt(i);
        if (c == '\\' && i + 1 < n && cmdline.charAt(i + 1) == '"') {
          i++;
        } else if (c == '"') {
          quoted = !quoted;
        }
        i++;
      }
      String value = cmdline.substring(start, i);
      int end = skipWhitespace(cmdline, i, propertySupport);
      if (separator == null && end > i && end < n) {
        separator = cmdline.substring(i, end);
      }
      args.add(new ArgWithWhitespace(value, start, end));
      i = end;
    }
    return new ParsedArgs(args, separator == null ? " " : separator);
  }

  private static int skipWhitespace(String s, int i, boolean propertySupport) {
    while (i < s.length() && isWhitespace(s, i, propertySupport)) {
      i++;
    }
    return i;
  }

  private static boolean isWhitespace(String s, int i, boolean propertySupport) {
    char c = s.charAt(i);
    if (propertySupport && c == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == '\n' || s.charAt(i + 1) == '\r')) {
      return true;
    }
    return Character.isWhitespace(c);
  }

  /** Takes the surrounding double quotes off a value. */
  public static String unquote(String value) {
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
      return value.substring(1, value.length() - 1).replace("\\\"", "\"");
    }
    return value;
  }
}
