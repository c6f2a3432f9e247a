package com.talnolio.jrebel.android;

/**
 * Log level of the service and of the agent (-DlogLevel, -DagentLogLevel).
 */
public enum LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    OFF
}
