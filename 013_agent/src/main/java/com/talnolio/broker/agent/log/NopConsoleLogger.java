package com.talnolio.broker.agent.log;

/**
 * A console logger that writes nothing.
 */
public final class NopConsoleLogger implements ConsoleLogger {

    public static final NopConsoleLogger INSTANCE = new NopConsoleLogger();

    private NopConsoleLogger() {
    }
}
