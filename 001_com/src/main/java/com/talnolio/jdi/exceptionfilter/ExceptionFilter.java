package com.talnolio.jdi.exceptionfilter;

import com.sun.jdi.VMDisconnectedException;
import com.talnolio.jdi.util.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;

/**
 * Where the wrappers catch an exception of the wrapped JDI: logs it to the file that the configuration names
 * (standard out when it names none) and throws it on unchanged. A disconnected VM is the normal end of a session
 * and is not logged.
 */
public class ExceptionFilter {

  public static <T> T processException(Object source, Throwable t, Object... args) {
    logException(source, t, args);
    throw ExceptionFilter.<RuntimeException>rethrow(t);
  }

  public static void logException(Object source, Throwable t, Object... args) {
    if (t instanceof VMDisconnectedException) {
      return;
    }
    File file = Configuration.getInstance().getFileToLogJDIExceptions();
    synchronized (ExceptionFilter.class) {
      PrintStream out = System.out;
      try {
        if (file != null) {
          out = new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
        }
        out.println(new Date() + " JDI exception in " + (source == null ? null : source.getClass().getName())
            + (args.length == 0 ? "" : " with " + Arrays.toString(args)));
        t.printStackTrace(out);
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (out != System.out) {
          out.close();
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static <E extends Throwable> E rethrow(Throwable t) throws E {
    throw (E) t;
  }
}
