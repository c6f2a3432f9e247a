package com.talnolio.jrebel.remoting.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

public class UriUtil {

  /**
   * @return the URI with only its scheme, host and port, or null if it has no host
   */
  public static URI reduceToRootPath(URI uri) {
    if (uri == null || uri.getHost() == null) {
      return null;
    }
    try {
      return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), "/", null, null);
    } catch (URISyntaxException e) {
      return null;
    }
  }

  /**
   * Two server URIs are the same when they differ only in the case of the host or a trailing slash.
   */
  public static boolean areEqualByPath(URI a, URI b) {
    if (a == null || b == null) {
      return a == b;
    }
    return normalize(a).equals(normalize(b));
  }

  private static String normalize(URI uri) {
    String s = uri.normalize().toString().toLowerCase();
    return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
  }

  public static String asUrlEncoded(Map<String, String> fields) {
    StringBuilder sb = new StringBuilder();
    try {
      for (Map.Entry<String, String> e : fields.entrySet()) {
        if (sb.length() > 0) {
          sb.append('&');
        }
        sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return sb.toString();
  }
}
