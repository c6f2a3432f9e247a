package com.talnolio.jdi.util.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger factory that appends "time [category] message" lines to a file.
 */
public class FileLoggerFactory extends LoggerFactory {

  private final File file;
  private PrintWriter out;

  public FileLoggerFactory(File file) {
    this.file = file;
  }

  private synchronized void write(String category, String s, Throwable t) {
    try {
      if (out == null) {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
          dir.mkdirs();
        }
        out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
      }
      out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [" + category + "] " + s);
      if (t != null) {
        t.printStackTrace(out);
      }
      out.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public Logger getLogger(final String category) {
    return new Logger() {
      public boolean isEnabled() {
        return true;
      }

      public void log(String s) {
        write(category, s, null);
      }

      public void error(Throwable t) {
        write(category, String.valueOf(t), t);
      }
    };
  }
}
