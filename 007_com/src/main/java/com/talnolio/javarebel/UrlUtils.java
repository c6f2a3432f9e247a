/*
 * Splits slash-separated paths after dropping trailing slashes: "a/b/c/" gives parent "a/b" and
 * last segment "c".
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;

public final class UrlUtils {

  public static String getParentUrl(String path) {
    String noSlashInEnd = StringUtils.stripEnd(path, "/");
    return StringUtils.substringBeforeLast(noSlashInEnd, "/");
  }

  public static String getLastSegment(String path) {
    String noSlashInEnd = StringUtils.stripEnd(path, "/");
    // Without any slash, this returns an empty string.
    return StringUtils.substringAfterLast(noSlashInEnd, "/");
  }

  public static String stripTrailingSlash(String str) {
    return StringUtils.stripEnd(str, "/");
  }

}
