package com.talnolio.broker.agent.log;

/**
 * Where the broker agent writes what the user sees on the console (the tunnels hand it on).
 */
public interface ConsoleLogger {
}
