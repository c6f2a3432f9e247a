package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.os;

import java.io.File;
import java.io.IOException;

/**
 * Expands Windows 8.3 short names (PROGRA~1) to the long names that the watch roots are registered under.
 */
public class Windows83FileNameNormalizer implements FileNormalizer {

  @Override
  public String getNormalizedPath(File file) {
    if (file.getPath().indexOf('~') == -1) {
      return file.getAbsolutePath();
    }
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      return file.getAbsolutePath();
    }
  }
}
