package com.talnolio.jrebel.conf.util.desktop;

import java.net.URI;

/**
 * Failing realization of Desktop. Conform Null Implementations pattern.
 */
public class FailDesktop implements Desktop {

  /**
   * Throws UnsupportedOperationException
   */
  public void browse(URI uri) throws Exception {
    // Callers should check DesktopFactory.isEnabled() before browsing.
    throw new UnsupportedOperationException("Opening browser is not supported");
  }

}
