/*
 * Chooses one Desktop implementation when the class loads and hands out that same instance
 * afterwards. It tries java.awt.Desktop first, then the JNLP BasicService, then a variant picked
 * from os.name. isEnabled is false only when the chosen instance is the FailDesktop placeholder.
 */
package com.talnolio.jrebel.conf.util.desktop;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory of Desktop realizations
 */
public class DesktopFactory {

  private static final Log log = LogFactory.getLog(DesktopFactory.class);

  private static final Desktop INSTANCE = newDesktop();


  public static Desktop getDesktop() {
    return INSTANCE;
  }


  public static boolean isEnabled() {
    return (INSTANCE != null) && !(INSTANCE instanceof FailDesktop);
  }


  private static Desktop newDesktop() {
    // First try Java6Desktop for running in default Java.
    Desktop result = null;
    try {
      // This only probes that the class exists. Java6Desktop's static initializer can still fail,
      // raising an Error, which is why Throwable is caught.
      Class.forName("java.awt.Desktop");
      result = new Java6Desktop();
    }
    catch (Throwable ignore) {
    }
    // Otherwise try JnlpDesktop for running in Java Web Start.
    if (result == null) {
      try {
        Class.forName("javax.jnlp.BasicService");
        result = new JnlpDesktop();
      }
      catch (Throwable ignore) {
      }
    }
    // Otherwise try to simulate
    if (result == null) {
      // If os.name is null, startsWith throws, the catch below selects FailDesktop, and result is
      // never left null.
      String osName = System.getProperty("os.name");
      log.debug("OS detected: " + osName);
      try {
        if (osName.startsWith("Mac OS")) {
          result = new MacDesktop();
        }
        else if (osName.startsWith("Windows")) {
          result = new WindowsDesktop();
        }
        else {
          result = new UnixDesktop();
        }
      }
      catch (Throwable t) {
        log.error("Could not create Desktop instance", t);
        result = new FailDesktop();
      }
    }
    log.debug("Desktop instance created: " + result);
    return result;
  }

}
