/*
 * Writes prefixed, level-tagged messages to the IDE message log and brings the log window forward
 * on every write. Errors also go to standard error. A Throwable passed to the one-argument error
 * is handled by the two-argument form, which logs the exception's class name, its message and at
 * most six stack frames. Warning, info and debug messages go only to the IDE log.
 */
package com.talnolio.jrebel.util;

import oracle.ide.log.LogManager;

public class Logger {
    private static final String LOG_PREFIX = "JREBEL: ";

    public static void error(final Object o) {
        if (o instanceof Throwable)
            error(null, (Throwable) o);
        else {
            log(LOG_PREFIX + "[ERROR]   " + o.toString());
            System.err.println(o.toString());
        }
    }

    public static void error(final Object o, final Throwable t) {
        if (o != null) {
            log(LOG_PREFIX + "[ERROR]   " + o.toString());
            System.err.println(o.toString());
        }

        if (t != null) {
            log(LOG_PREFIX + "[ERROR]   " + t.getClass().getName());
            log(LOG_PREFIX + "[ERROR]   " + t.getMessage());

            final StackTraceElement[] stackTrace = t.getStackTrace();
            if (stackTrace != null && stackTrace.length > 0) {
                // only the top frames go to the IDE log
                final int max = (stackTrace.length > 6 ? 6 : stackTrace.length);
                for (int i = 0; i < max; i++) {
                    final StackTraceElement el = stackTrace[i];
                    log(LOG_PREFIX + "        \t" + el.getClassName() + "." + el.getMethodName() + "(" +
                            el.getLineNumber() + ")");
                    log(LOG_PREFIX + "        \t....");
                }
                // The full trace reaches standard error only when the exception has at least one
                // frame.
                t.printStackTrace();
            }
        }
    }

    public static void warn(final Object o) {
        log(LOG_PREFIX + "[WARNING] " + o.toString());
    }

    public static void info(final Object o) {
        log(LOG_PREFIX + "[INFO]    " + o.toString());
    }

    public static void debug(final Object o) {
        log(LOG_PREFIX + "[DEBUG]   " + o.toString());
    }

    private static void log(final Object o) {
        // Showing the log before each write keeps it visible in the IDE for every message.
        LogManager.getLogManager().showLog();
        LogManager.getLogManager().getMsgPage().log(o + "\n");
    }
}
