/*
 * Opens a file under the resolved doc directory with the desktop browser, throwing
 * IllegalArgumentException when the path is not an existing regular file.
 */
package com.talnolio.jrebel.conf.util;

import com.talnolio.jrebel.conf.util.desktop.DesktopFactory;

import java.io.File;

public class DocUtil {
  private static final File DOC_DIR = RebelUtil.getDocDir();
  
  public static void openManual(String relativePath) throws Exception {
    File file = new File(DOC_DIR, relativePath);
    
    if (!file.isFile()) {
      throw new IllegalArgumentException(file + " does not exist");
    }
    
    DesktopFactory.getDesktop().browse(file.toURI());
  }
  
}
