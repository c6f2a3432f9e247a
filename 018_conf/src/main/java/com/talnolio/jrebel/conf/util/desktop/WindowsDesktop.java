package com.talnolio.jrebel.conf.util.desktop;

import java.net.URI;

/**
 * Realization of Desktop for Windows using rundll32.
 */
public class WindowsDesktop implements Desktop {

  public void browse(URI uri) throws Exception {
    // exec(String) splits the command on whitespace. The started process is not waited for.
    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + uri);
  }

}
