/*
 * Implements Logger with empty bodies, so every message or throwable passed at any level,
 * including both error forms, is discarded.
 */
package com.talnolio.jrebel.remoting.log;

public class BaseLogger implements Logger {

    @Override
    public void success(String message) {
    }

    @Override
    public void echo(String message) {
    }

    @Override
    public void debug(String message) {
    }

    @Override
    public void error(String message) {
    }

    @Override
    public void error(Throwable e) {
    }

    @Override
    public void warn(String message) {
    }


}
