/*
 * Starts an external command with Runtime.exec and reads its standard output on a daemon helper
 * thread, so the calling thread waits no longer than a fixed timeout. The helper stores either the
 * output or the failure under its own monitor, marks itself finished and wakes the waiter. The
 * waiter then returns the text or rethrows the failure. On timeout it instead interrupts the
 * helper and returns null.
 */
package com.talnolio.netutil;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;

/**
 * Runs a command and returns its output, or null if it does not finish in time.
 */
class ExecUtil {

  private static final Logger log = LoggerFactory.getLogger(ExecUtil.class);

  /**
   * Wait limit in milliseconds, so execute waits at most about one second for the command's
   * output.
   */
  private static final long TIMEOUT = 1000;

  public static String execute(final String command) throws Throwable {
    log.debug("Executing {}", command);

    final Process p = Runtime.getRuntime().exec(command);

    class ProcessHandler extends Thread {
      boolean finished;
      String output;
      Throwable error;

      public void run() {
        // Results are gathered in these locals and published to the fields only inside the
        // synchronized block, so waitFor never sees finished set before output and error are
        // stored.
        String output = null;
        Throwable error = null;
        try {
          InputStream in = p.getInputStream();
          try {
            output = IOUtils.toString(in);
          } finally {
            IOUtils.closeQuietly(in);
            p.destroy();
            p.waitFor();
          }
        } catch (Throwable t) {
          error = t;
        }
        synchronized (this) {
          this.output = output;
          this.error = error;
          finished = true;
          this.notifyAll();
        }
      }

      // Called from the thread running execute.
      synchronized String waitFor(long timeout) throws Throwable {
        long start = System.currentTimeMillis();
        long end = start + timeout;
        while (!finished) {
          long time = end - System.currentTimeMillis();
          if (time <= 0) {
            log.debug("Executing {} timed out ({} ms)", command, timeout);
            interrupt();
            return null;
          }
          log.trace("Waiting for " + time + " ms");
          wait(time);
        }
        long time = System.currentTimeMillis() - start;
        log.trace("Executed {} in {} ms", command, time);
        if (error != null) {
          throw error;
        }
        return output;
      }
    }

    ProcessHandler handler = new ProcessHandler();
    handler.setDaemon(true);
    handler.start();

    return handler.waitFor(TIMEOUT);
  }
}
