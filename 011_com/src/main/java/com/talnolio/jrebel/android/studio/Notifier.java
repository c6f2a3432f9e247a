package com.talnolio.jrebel.android.studio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells that JRebel for Android starts instead of applying changes (no service runs).
 */
public class Notifier {
  private static final Logger logger = LoggerFactory.getLogger(Notifier.class);

  public static void show(String title) {
    logger.info("{}: no running service to apply the changes to, start the app with it", title);
  }
}
