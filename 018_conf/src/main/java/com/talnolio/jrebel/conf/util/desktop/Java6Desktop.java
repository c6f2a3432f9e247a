/*
 * Opens URIs through java.awt.Desktop by reflection. The shared desktop object and its browse
 * method are looked up once, in the static initializer. A lookup failure is rethrown, so the class
 * cannot be initialized.
 */
package com.talnolio.jrebel.conf.util.desktop;

import java.lang.reflect.Method;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Realization of Desktop for Java 6 engine
 */
public class Java6Desktop implements Desktop {

  private static final Log log = LogFactory.getLog(Java6Desktop.class);

  private static final Object DESKTOP_INSTANCE;
  private static final Method BROWSE_METHOD;

  static {
    try {
      Class clazz = Class.forName("java.awt.Desktop");
      DESKTOP_INSTANCE = clazz.getDeclaredMethod("getDesktop").invoke(null);
      BROWSE_METHOD = clazz.getDeclaredMethod("browse", new Class[]{URI.class});
    }
    catch (Exception e) {
      log.error("Could not get method java.awt.Desktop.browse(java.net.URI)", e);
      throw new RuntimeException(e);
    }
  }


  public void browse(URI uri) throws Exception {
    // Exceptions thrown by the browser launch reach the caller wrapped in
    // InvocationTargetException.
    BROWSE_METHOD.invoke(DESKTOP_INSTANCE, new Object[]{uri});
  }

}
