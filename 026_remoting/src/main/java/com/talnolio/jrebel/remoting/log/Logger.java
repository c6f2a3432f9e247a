/*
 * Logging callbacks with severity levels, plus error reporting for a throwable.
 */
package com.talnolio.jrebel.remoting.log;

public interface Logger {

    void success(String message);

    void echo(String message);

    void debug(String message);

    void warn(String message);

    void error(String message);

    void error(Throwable e);
}
