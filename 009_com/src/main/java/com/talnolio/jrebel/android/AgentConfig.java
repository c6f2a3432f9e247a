package com.talnolio.jrebel.android;

/**
 * Settings that the service passes on to the agent on the device.
 */
public final class AgentConfig {
    public boolean logInConsole;
    public LogLevel logLevel;
}
