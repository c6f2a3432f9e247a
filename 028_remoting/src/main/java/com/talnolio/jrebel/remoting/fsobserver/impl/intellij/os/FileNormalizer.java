package com.talnolio.jrebel.remoting.fsobserver.impl.intellij.os;

import java.io.File;

/**
 * Gives the one path under which a watched file is known.
 */
public interface FileNormalizer {

  String getNormalizedPath(File file);

  class DefaultNormalizer implements FileNormalizer {

    @Override
    public String getNormalizedPath(File file) {
      return file.getAbsolutePath();
    }
  }
}
