/*
 * Gives each of the six Logger methods it overrides an empty body, so every message or exception
 * passed in is discarded; subclasses can override only the levels they want to output.
 */
package com.talnolio.jrebel.remoting.log;

public class BaseLogger implements Logger {
    /**
     * {@inheritDoc}
     */
    @Override
    public void success(String message) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void echo(String message) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void debug(String message) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error(String message) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void error(Throwable exception) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void warn(String message) {
    }
}
