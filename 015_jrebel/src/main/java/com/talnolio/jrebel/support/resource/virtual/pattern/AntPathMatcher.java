package com.talnolio.jrebel.support.resource.virtual.pattern;

import java.util.regex.Pattern;

/**
 * Ant-style path patterns: '?' is one character, '*' any characters within a path segment, '**' any segments.
 */
public class AntPathMatcher implements PathMatcher {

  @Override
  public boolean isPattern(String path) {
    return path.indexOf('*') != -1 || path.indexOf('?') != -1;
  }

  @Override
  public boolean match(String pattern, String path) {
    return match(split(pattern), 0, split(path), 0, true);
  }

  @Override
  public boolean matchStart(String pattern, String path) {
    return match(split(pattern), 0, split(path), 0, false);
  }

  private static String[] split(String path) {
    String trimmed = path.replaceAll("^/+|/+$", "");
    return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
  }

  private static boolean match(String[] pattern, int p, String[] path, int s, boolean fullMatch) {
    if (s == path.length) {
      if (!fullMatch) {
        return true;
      }
      for (int i = p; i < pattern.length; i++) {
        if (!"**".equals(pattern[i])) {
          return false;
        }
      }
      return true;
    }
    if (p == pattern.length) {
      return false;
    }
    if ("**".equals(pattern[p])) {
      return match(pattern, p + 1, path, s, fullMatch) || match(pattern, p, path, s + 1, fullMatch);
    }
    return matchSegment(pattern[p], path[s]) && match(pattern, p + 1, path, s + 1, fullMatch);
  }

  private static boolean matchSegment(String pattern, String segment) {
    StringBuilder regex = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      if (c == '*') {
        regex.append(".*");
      } else if (c == '?') {
        regex.append('.');
      } else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.matches(regex.toString(), segment);
  }
}
