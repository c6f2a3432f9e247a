/*
 * Runs post-install steps in a fixed order. On Windows it first grants the built-in Users group
 * full access to the install directory and the configuration file. It then expands variables in
 * each HTML page of the documentation directory and finally saves a new WizardConfigImpl. A
 * failure in any step stops the remaining steps and is only logged, not rethrown.
 */
package com.talnolio.jrebel.conf.bus.install;

import com.talnolio.jrebel.conf.bus.WizardConfig;
import com.talnolio.jrebel.conf.bus.WizardConfigImpl;
import com.talnolio.jrebel.conf.util.RebelUtil;
import com.talnolio.jrebel.conf.util.VariableUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Install {
  private static final Log log = LogFactory.getLog(Install.class);
  
  private final static FilenameFilter HTML_FILTER = new SuffixFileFilter(".html");
  
  public static void execute() {
    log.debug("Starting installation tasks");
    try {
      grantFilePermissions();
      processReferenceManual();
      refreshConfiguration();
      log.debug("Finished installation tasks");
    } catch (Throwable t) {
      log.error("Installation tasks failed", t);
    }
  }

  private static void grantFilePermissions() throws IOException {
    if (SystemUtils.IS_OS_WINDOWS) {
      grantFullAccessInWindows(RebelUtil.getInstallDir());
      grantFullAccessInWindows(RebelUtil.getConfFile());
    }
  }

  /**
   * Runs cacls from the file's parent directory, passing the bare file name. /E edits the existing
   * access list rather than replacing it, and /G grants full control (F).
   */
  private static void grantFullAccessInWindows(File file) throws IOException {
    Runtime.getRuntime().exec(new String[] {
        "cacls", file.getName(), "/E", "/G", "BUILTIN\\Users:F"
      }, null, file.getParentFile());
  }
  
  private static void processReferenceManual() {
    File[] files = RebelUtil.getDocDir().listFiles(HTML_FILTER);
    for (int i = 0; i < files.length; i++) {
      processReferenceManual(files[i]);
    }
  }

  /**
   * An IOException here is logged for this file only, so one bad page does not stop the loop over
   * the rest.
   */
  private static void processReferenceManual(File file) {
    try {
      VariableUtil.parseText(file);
    } catch (IOException e) {
      log.error("Could not process file '" + file + "'", e);
    }
  }
  
  private static void refreshConfiguration() throws IOException {
    WizardConfig config = new WizardConfigImpl();
    config.save();
  }
}
