/*
 * Stand-in for the JRebel SDK's API: the licensing log. The IDE implements it (com.talnolio.licensing.LicensingLoggerImpl,
 * see LicensingLoggerFactory).
 */
package org.zeroturnaround.javarebel;

public interface LicensingLogger {

  /** Creates the loggers. */
  interface Factory {

    LicensingLogger prefix(String prefix);
  }

  void error(String message, Object... objs);

  void error(String message, Throwable t);

  void error(Throwable t);

  void warn(String message, Object... objs);

  void warn(String message, Throwable t);

  void info(String message, Object... objs);

  void info(String message, Throwable t);

  void debug(String message, Object... objs);

  void debug(String message, Throwable t);

  void trace(String message, Object... objs);

  void trace(String message, Throwable t);

  void errorEcho(String message, Object... objs);

  void errorEcho(String message, Throwable t);

  void errorEcho(Throwable t);

  void warnEcho(String message, Object... objs);

  void warnEcho(String message, Throwable t);

  void infoEcho(String message, Object... objs);

  void infoEcho(String message, Throwable t);

  LicensingLogger prefix(String prefix);
}
