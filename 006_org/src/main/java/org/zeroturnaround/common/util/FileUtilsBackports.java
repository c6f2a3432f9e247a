/*
 * Marks a file as executable for its owner by running chmod u+x through SafeExec, except on
 * Windows, where it does nothing. An IOException from the command is logged, not thrown.
 */
package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class FileUtilsBackports {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileUtilsBackports.class);

  public static void setExecutable(File file) {
    try {
      if (!EnvironmentUtil.isWindows()) {
        SafeExec.execute("chmod", "u+x", file.getAbsolutePath());
      }
    } catch (IOException e) {
      log.error(e);
    }

  }

}
