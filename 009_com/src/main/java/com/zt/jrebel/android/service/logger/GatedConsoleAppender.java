package com.zt.jrebel.android.service.logger;

import ch.qos.logback.core.ConsoleAppender;

import com.talnolio.jrebel.android.ConsoleLock;

import java.io.IOException;

/**
 * Logback's console appender that holds the console lock while writing.
 */
public class GatedConsoleAppender<E> extends ConsoleAppender<E> {

  @Override
  protected void writeOut(E event) throws IOException {
    // Unlock runs in finally, so a failed write never leaves the console locked.
    ConsoleLock.lock();
    try {
      super.writeOut(event);
    }
    finally {
      ConsoleLock.unlock();
    }
  }
}
