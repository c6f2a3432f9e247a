/*
 * Logging contract with warn, info and debug levels. Each level takes a formatted message with
 * arguments, a throwable, or both. Debug output can be switched at runtime, and ignore receives a
 * throwable that was caught and dropped.
 */
package com.talnolio.jrebel.bundled.org.eclipse.jetty.util.log;

public interface Logger {
   String getName();

   void warn(String msg, Object... args);

   void warn(Throwable thrown);

   void warn(String msg, Throwable th);

   void info(String msg, Object... args);

   void info(Throwable thrown);

   void info(String msg, Throwable th);

   boolean isDebugEnabled();

   void setDebugEnabled(boolean enabled);

   void debug(String msg, Object... args);

   void debug(Throwable thrown);

   void debug(String msg, Throwable th);

   /**
    * Returns a logger for the given name.
    */
   Logger getLogger(String name);

   void ignore(Throwable ignored);
}
