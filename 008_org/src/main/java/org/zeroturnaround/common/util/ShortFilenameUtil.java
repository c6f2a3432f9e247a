package org.zeroturnaround.common.util;

import java.io.File;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Windows 8.3 short names, for paths with spaces on command lines that can't quote them.
 */
public class ShortFilenameUtil {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(ShortFilenameUtil.class);

  /** On Windows, a path with spaces as its short name (C:\PROGRA~1\...); else the path as it is. */
  public static String ifWindowsReplaceSpacesWithShortNames(String path) {
    if (path == null || !path.contains(" ") || !EnvironmentUtil.isWindows() || !new File(path).exists()) {
      return path;
    }
    try {
      SafeExec.ExecResult result = SafeExec.execute("cmd", "/c", "for %I in (\"" + path + "\") do @echo %~sI");
      String shortName = result.lastLineOfOutput();
      return result.exitCode == 0 && shortName != null && !shortName.trim().isEmpty() ? shortName.trim() : path;
    } catch (Exception e) {
      log.warn("Could not get the short name of {}", path, e);
      return path;
    }
  }
}
