/*
 * Provides loggers that write timestamped lines to the file named by the "debugger.log" system
 * property. Each logger formats its message on the calling thread and puts it on a shared 256-slot
 * queue. A single daemon thread takes each line from the queue, writes it to the file and flushes
 * it. The shared isAccepting flag links the two sides: loggers drop messages until the writer has
 * opened the file, and again after the writer stops.
 */
package com.talnolio.jrebel.ide.jdev;

import com.talnolio.jdi.util.log.Logger;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

public class JDLoggerFactory extends LoggerFactory {

  private static JDLoggerFactory INSTANCE;

  private final BlockingQueue<String> queue;

  private final AtomicBoolean isAccepting;

  private final String path;

  /**
   * Returns null while the property is unset and no instance exists. Once created, the same
   * instance is returned whether or not the property is still set. The method is synchronized, so
   * only one writer thread is ever started.
   */
  public static synchronized JDLoggerFactory get() {
    String logfile = System.getProperty("debugger.log");
    if (INSTANCE == null && logfile != null) {
      System.out.println("jrebel debugger log path: " + logfile);
      INSTANCE = new JDLoggerFactory(logfile);
    }

    return INSTANCE;
  }

  private JDLoggerFactory(String path) {
    this.path = path;
    queue = new ArrayBlockingQueue<String>(256);
    // Starts false, so messages logged before the writer thread opens the file are dropped rather
    // than queued.
    isAccepting = new AtomicBoolean();
    Thread writer = new Thread(new LogWriter(), "jrebel-log-writer");
    writer.setDaemon(true);
    writer.start();
  }

  public Logger getLogger(String category) {
    return new JDLogger(category);
  }

  private class JDLogger extends Logger {

    private final String category;

    private JDLogger(String category) {
      this.category = category;
    }

    public boolean isEnabled() {
      return isAccepting.get();
    }

    public void log(String s) {
      if (!isEnabled()) {
        return;
      }

      try {
        String timestamp = formatter.get().format(new Date());
        // put blocks the caller while all 256 slots are full, until the writer takes a line. If
        // the caller is interrupted, the message is lost and the interrupt flag is set again.
        queue.put(timestamp + " [" + category + "] " + s + "\n");
      } catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    /**
     * The rendered stack trace goes through log, so the same isAccepting check and queue apply to
     * it.
     */
    public void error(Throwable throwable) {
      StringWriter w = new StringWriter();
      PrintWriter pw = new PrintWriter(w);
      throwable.printStackTrace(pw);
      pw.flush();
      log(w.toString());
    }
  }

  /**
   * SimpleDateFormat is not thread-safe, so each logging thread gets its own copy. A time of
   * 2:03:07.125 pm is formatted as "14:03:07.125".
   */
  private static final ThreadLocal<SimpleDateFormat> formatter = new ThreadLocal<SimpleDateFormat>() {

    @Override
    protected SimpleDateFormat initialValue() {
      return new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
    }
  };

  private class LogWriter implements Runnable {

    @Override
    public void run() {
      Writer out = null;
      try {
        // FileOutputStream without the append flag truncates any existing log file.
        out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
        isAccepting.set(true);
        while (!Thread.currentThread().isInterrupted()) {
          out.write(queue.take());
          // Flushing after each line keeps the file current, at the cost of one write per message.
          out.flush();
        }
      } catch (final Exception e) {
        e.printStackTrace();
      } finally {
        // After any failure, including being unable to open the file, loggers see isEnabled() as
        // false and stop queuing.
        isAccepting.set(false);
        IOUtils.closeQuietly(out);
      }
    }
  }
}
