package com.talnolio.jdi.util.log;

/**
 * A log category of the debugger wrapper. The category writes to the logger factory of the
 * current configuration (see {@link LoggerFactory#getInstance()}).
 */
public abstract class Logger {

  public abstract boolean isEnabled();

  public abstract void log(String s);

  public abstract void error(Throwable t);

  public static Logger getLogger(final String category) {
    return new Logger() {
      private LoggerFactory factory;
      private Logger logger;

      private synchronized Logger current() {
        LoggerFactory f = LoggerFactory.getInstance();
        if (f != factory) {
          factory = f;
          logger = f.getLogger(category);
        }
        return logger;
      }

      public boolean isEnabled() {
        return current().isEnabled();
      }

      public void log(String s) {
        current().log(s);
      }

      public void error(Throwable t) {
        current().error(t);
      }
    };
  }
}
