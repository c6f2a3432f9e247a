package com.talnolio.jrebel.conf.util.desktop;

import java.net.URI;

/**
 * Realization of Desktop for Unix-like systems using xdg-open.
 */
public class UnixDesktop implements Desktop {

  public void browse(URI uri) throws Exception {
    Runtime.getRuntime().exec(new String[] {"xdg-open", uri.toString()});
  }

}
