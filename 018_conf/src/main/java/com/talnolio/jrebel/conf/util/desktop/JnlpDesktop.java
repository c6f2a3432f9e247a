/*
 * Opens URIs through the Java Web Start BasicService by reflection. The service is obtained once,
 * via ServiceManager.lookup, and its showDocument method is resolved in the static initializer.
 * Any lookup failure is rethrown and stops the class from initializing.
 */
package com.talnolio.jrebel.conf.util.desktop;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Realization of Desktop for Java Web Start (JNLP) engine.
 */
public class JnlpDesktop implements Desktop {

  private static final Log log = LogFactory.getLog(JnlpDesktop.class);

  private static final Object BASIC_SERVICE_INSTANCE;
  private static final Method SHOW_DOCUMENT_METHOD;

  static {
    try {
      Class serviceManagerClass = Class.forName("javax.jnlp.ServiceManager");
      Method lookupMethod = serviceManagerClass.getDeclaredMethod("lookup", new Class[]{String.class});
      // The lookup takes the service name as a string and returns the service object that
      // showDocument is later invoked on.
      BASIC_SERVICE_INSTANCE = lookupMethod.invoke(null, new Object[]{"javax.jnlp.BasicService"});
      Class basicServiceClass = Class.forName("javax.jnlp.BasicService");
      SHOW_DOCUMENT_METHOD = basicServiceClass.getDeclaredMethod("showDocument", new Class[]{URL.class});
    }
    catch (Exception e) {
      log.error("Could not get method javax.jnlp.BasicService.showDocument(java.net.URL)", e);
      throw new RuntimeException(e);
    }
  }


  public void browse(URI uri) throws Exception {
    // showDocument takes a URL, so the URI is converted first; toURL throws
    // IllegalArgumentException for a relative URI.
    SHOW_DOCUMENT_METHOD.invoke(BASIC_SERVICE_INSTANCE, new Object[]{uri.toURL()});
  }

}
