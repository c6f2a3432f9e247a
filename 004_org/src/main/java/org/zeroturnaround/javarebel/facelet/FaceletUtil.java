/*
 * Rewrites a facelet path given relative to an including page into a normalized path beside that
 * page. getFaceletPath decides whether a rewrite applies, combine joins the page's directory with
 * the relative path, and resolveRelativePath collapses the '.' and '..' segments of the result.
 */
package org.zeroturnaround.javarebel.facelet;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FaceletUtil {

  private static final Logger log = LoggerFactory.getLogger("FaceletUtil");

  private static final String DOT = ".";
  private static final String DOT_DOT = "..";
  private static final String SLASH_DOT = "/" + DOT;
  private static final String SLASH_DOT_SLASH = "/" + DOT + "/";

  /**
   * A rewrite happens only when originalPath is absolute and path is relative. For example,
   * originalPath '/pages/a/index.xhtml' with path '../inc/head.xhtml' gives
   * '/pages/inc/head.xhtml'.
   */
  public static String getFaceletPath(URL src, String path, String originalPath)  {
    if (originalPath != null && (originalPath.startsWith("/") || originalPath.startsWith(File.separator))) {
      if (path == null || path.startsWith("/") || path.startsWith(File.separator)) {
        return path;
      } else {
        // A path already equal to its own URL resolution is kept. A path with no protocol fails to
        // parse or differs from its resolution, and so falls through to the rewrite.
        try {
          if (path.equals(new URL(src, path).toString())) {
            return path;
          } else {
            if (new URL(path).toString().equals(new URL(src, path).toString())) {
              return path;
            }
          }
        } catch(MalformedURLException e) {
          // Ignore
        }

        String result = resolveRelativePath(combine(originalPath, path));

        log.info("Getting facelet path src='{}', path='{}', originalPath='{}' -> '{}'.", src, path, originalPath, result);

        return result;
      }
    } else {
      return path;
    }
  }

  /**
   * The last segment of parent is treated as a file name even after trailing separators are cut.
   * For example, '/a/b/' with 'c' gives '/a/c', and a parent with no separator yields just 'c'.
   */
  public static String combine(String parent, String relative) {
    // Remove trailing slashes
    while (parent.length() > 1 && (parent.endsWith("/") || parent.endsWith(File.separator))) {
      parent = parent.substring(0, parent.length() - 1);
    }

    int lastSlash = Math.max(parent.lastIndexOf('/'), parent.lastIndexOf(File.separatorChar));

    return parent.substring(0, lastSlash + 1) + relative;
  }

  /**
   * Normalizes '..' and '.' references in the given path.
   *
   * @param path path with references
   * @return normalized path
   */
  public static String resolveRelativePath(String path) {
    String virtualPath = path.replace(File.separatorChar, '/');
    // A path with no dot segment is returned as given, keeping its own separators. The normalized
    // output always uses '/'.
    if (virtualPath.startsWith(DOT) || virtualPath.indexOf(DOT_DOT) != -1 || virtualPath.indexOf(SLASH_DOT_SLASH) != -1 || virtualPath.endsWith(SLASH_DOT)) {
      boolean endSlash = virtualPath.endsWith("/");
      if (endSlash) {
        virtualPath = virtualPath.substring(0, virtualPath.length() - 1);
      }
      int outOfScope = 0;
      List<String> subPaths = new ArrayList<String>();
      // StringTokenizer skips empty tokens, so repeated slashes collapse.
      StringTokenizer st = new StringTokenizer(virtualPath, "/");
      while (st.hasMoreTokens()) {
        String subPath = st.nextToken();
        if (DOT_DOT.equals(subPath)) {
          if (subPaths.isEmpty()) {
            // A '..' with nothing left to pop is kept as a leading '..', so '/../x' stays '/../x'.
            outOfScope++;
          } else {
            subPaths.remove(subPaths.size() - 1);
          }
        } else if (!DOT.equals(subPath)) {
          subPaths.add(subPath);
        }
      }
      StringBuffer sb = new StringBuffer();
      boolean startSlash = virtualPath.startsWith("/");
      for (int i = 0; i < outOfScope; i++) {
        if (startSlash || sb.length() > 0) {
          sb.append('/');
        }
        sb.append(DOT_DOT);
      }
      Iterator<String> it = subPaths.iterator();
      while (it.hasNext()) {
        if (startSlash || sb.length() > 0) {
          sb.append('/');
        }
        sb.append(it.next());
      }
      // The trailing slash survives only if a segment remains, so 'a/../' becomes an empty string.
      if (endSlash && !subPaths.isEmpty()) {
        sb.append('/');
      }
      log.info("Converted '{}' into '{}'", path, sb);
      return sb.toString();
    } else {
      return path;
    }
  }
}
