package com.talnolio.jrebel.android.studio;

/**
 * Ordered from most to least verbose. OFF turns logging off.
 */
public enum LogLevel {

    /** Logger log level trace. */
    TRACE,
    /** Logger log level debug. */
    DEBUG,
    /** Logger log level info. */
    INFO,
    /** Logger log level warn. */
    WARN,
    /** Logger log level error. */
    ERROR,
    /** Logger log level off. */
    OFF
}
