package com.talnolio.jrebel.conf.util.desktop;

import java.net.URI;

/**
 * Simulate Java 6 Desktop interface
 */
public interface Desktop {

  /**
   * Launches the default browser to display a URI.
   */
  void browse(URI uri) throws Exception;

}
