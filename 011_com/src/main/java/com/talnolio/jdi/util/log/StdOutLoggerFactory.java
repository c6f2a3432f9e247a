package com.talnolio.jdi.util.log;

/**
 * Logger factory that writes "[category] message" lines to standard out once enabled.
 */
public class StdOutLoggerFactory extends LoggerFactory {

  private static volatile boolean enabled;

  public static void setEnabled(boolean b) {
    enabled = b;
  }

  public Logger getLogger(final String category) {
    return new Logger() {
      public boolean isEnabled() {
        return enabled;
      }

      public void log(String s) {
        if (enabled) {
          System.out.println("[" + category + "] " + s);
        }
      }

      public void error(Throwable t) {
        if (enabled) {
          System.out.print("[" + category + "] ");
          t.printStackTrace(System.out);
        }
      }
    };
  }
}
