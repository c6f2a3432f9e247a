package com.talnolio.jdi.util.log;

/**
 * Logger factory whose loggers are disabled and write nothing.
 */
public class NopLoggerFactory extends LoggerFactory {

  private static final Logger NOP = new Logger() {
    public boolean isEnabled() {
      return false;
    }

    public void log(String s) {
    }

    public void error(Throwable t) {
    }
  };

  public Logger getLogger(String category) {
    return NOP;
  }
}
