/*
 * Renders argument values and filesystem paths as text for JVM command lines. Only the instances
 * declared here exist, because the constructor is private. With short names on, paths go through
 * ShortFilenameUtil and are never quoted. With quotes on, values are quoted only when they contain
 * a space, while paths are always quoted. WSL takes the short-name path and then rewrites it into
 * a Linux mount form.
 */
package org.zeroturnaround.common.args;

import org.zeroturnaround.common.util.ShortFilenameUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Tune output JVM arguments format
 */
public class ArgFormatter {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ArgFormatter.class);

  /**
   * Just return values as-is, no quotes, trailing slashes or spaces are not modified
   */
  public static final ArgFormatter ID = new ArgFormatter(false, false);

  /**
   * One-liner: Format resulting JVM args in quotes
   */
  public static final ArgFormatter QUOTED = new ArgFormatter(false, true);

  /**
   * Terminal console: Replace windows paths with spaces to windows short alias names
   */
  public static final ArgFormatter SHORT_FILE_NAMES = new ArgFormatter(true, false);

  /**
   * WSL linux path
   */
  public static final ArgFormatter WSL = new ArgFormatter(true, false) {
    @Override
    public String formatPath(final String path) {
      // super convert "C:\Program Files" -> "C:\PROGRA~1"
      String p = super.formatPath(path);

      p = p.replace('\\', '/');
      // A drive-letter path becomes a /mnt path, e.g. C:/work/app -> /mnt/c/work/app; paths
      // without a colon at index 1 only get the slash swap.
      if (p.length() > 2 && p.charAt(1) == ':') {
        p = "/mnt/" + p.substring(0, 1).toLowerCase() + p.substring(2);
      }
      return p;
    }
  };

  private final boolean useWindowsShortNames;
  private final boolean useQuotes;

  private ArgFormatter(final boolean useWindowsShortNames, final boolean useQuotes) {
    this.useWindowsShortNames = useWindowsShortNames;
    this.useQuotes = useQuotes;
  }

  public String formatValue(String value) {
    if (useQuotes) {
      if (value.contains(" ")) {
        String newVal = "\"" + value.replace("\"", "\\\"") + "\"";
        log.debug("ArgFormatter.formatValue: [" + value + "] -> [" + newVal + "]");
        return newVal;
      }
    }

    return value;
  }

  public String formatPath(String path) {
    if (useWindowsShortNames) {
      path = ShortFilenameUtil.ifWindowsReplaceSpacesWithShortNames(path);
    } else if (useQuotes) {
      String before = path;

      // Trailing backslashes are dropped so none sits right before the closing quote, where it
      // would escape it; e.g. C:\dir\ -> "C:\dir".
      while (path != null && path.endsWith("\\")) {
        path = path.substring(0, path.length() - 1);
      }
      path = "\"" + path.replace("\"", "\\\"") + "\"";
      log.debug("ArgFormatter.formatPath w quotes: [" + before + "] -> [" + path + "]");
    }

    return path;
  }

  @Override
  public String toString() {
    return "ArgFormatter (useWindowsShortNames=" + useWindowsShortNames + ",useQuotes=" + useQuotes + ')';
  }

}
