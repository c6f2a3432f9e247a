/*
 * Sends log messages at four levels to the client adapter singleton and prefixes each text message
 * with a fixed area tag; a Throwable is passed on without a prefix. A shared instance is held
 * statically, and setInstance can replace it for every later caller of getInstance.
 */
package com.talnolio.jrebel.remoting.log;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Logger {

    /**
     * The field is volatile and both accessors are synchronized, so every thread that calls
     * getInstance after a replacement sees the new Logger.
     */
    private static volatile Logger instance = new Logger();

    private static final String LOG_AREA = "[Remote] ";

    public synchronized static Logger getInstance() {
        return instance;
    }

    public synchronized static void setInstance(Logger logger) {
        instance = logger;
    }

    public void info(String msg) {
        JRebelClientAdapter.getInstance().info(LOG_AREA + msg);
    }

    public void debug(String msg) {
        JRebelClientAdapter.getInstance().debug(LOG_AREA + msg);
    }

    public void warn(String msg) {
        JRebelClientAdapter.getInstance().warn(LOG_AREA + msg);
    }

    public void error(String msg) {
        JRebelClientAdapter.getInstance().error(LOG_AREA + msg);
    }

    public void error(Throwable e) {
        JRebelClientAdapter.getInstance().error(e);
    }

}
