package com.talnolio.javarebel;

import org.apache.commons.lang3.StringUtils;

public final class PathUtils {

  public static String getParentPath(final String path) {
    return StringUtils.substringBeforeLast(StringUtils.stripEnd(path, "/"), "/");
  }

  public static String getLastSegment(final String path) {
    return StringUtils.substringAfterLast(StringUtils.stripEnd(path, "/"), "/");
  }

  public static String stripTrailingSlashes(String path) {
    return StringUtils.stripEnd(path, "/");
  }

}
