/*
 * Opens URIs on Mac OS by reflectively calling the static openURL(String) of
 * com.apple.eio.FileManager. The method is resolved once, when the class loads, and a failure
 * there is rethrown.
 */
package com.talnolio.jrebel.conf.util.desktop;

import java.lang.reflect.Method;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Realization of Desktop for Mac OS using com.apple.eio.FileManager.
 */
public class MacDesktop implements Desktop {

  private static final Log log = LogFactory.getLog(MacDesktop.class);

  private static final Method OPEN_URL_METHOD;

  static {
    try {
      Class clazz = Class.forName("com.apple.eio.FileManager");
      OPEN_URL_METHOD = clazz.getDeclaredMethod("openURL", new Class[]{String.class});
    }
    catch (Exception e) {
      log.error("Could not get method com.apple.eio.FileManager.browse(java.lang.String)", e);
      throw new RuntimeException(e);
    }
  }


  public void browse(URI uri) throws Exception {
    // openURL is static, so the target is null, and the URI is passed in its string form.
    OPEN_URL_METHOD.invoke(null, new Object[]{uri.toString()});
  }

}
