/*
 * Wraps a Logger and offers only its debug method, passing each message on unchanged.
 */
package com.talnolio.jrebel.remoting.log;

public class LoggerDebugLevelFilter {

    private final Logger unfiltered;

    public LoggerDebugLevelFilter(Logger unfiltered) {
        this.unfiltered = unfiltered;
    }

    public void debug(String msg) {
        unfiltered.debug(msg);
    }
}
