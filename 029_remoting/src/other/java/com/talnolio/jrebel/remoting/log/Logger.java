/*
 * Prefixes each message with "[Remote] " and forwards it to one JRebel client log created at class
 * load; callers share the Logger returned by getInstance, which setInstance can replace.
 */
package com.talnolio.jrebel.remoting.log;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Facade for Jrebel logger
 */
 public class Logger {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(Logger.class);
    /**
     * The volatile field and synchronized accessors make a replaced instance visible to other
     * threads.
     */
    private static volatile Logger instance = new Logger();

    private static final String LOG_AREA = "[Remote] ";

    public synchronized static Logger getInstance() {
        return instance;
    }

    public synchronized static void setInstance(Logger loggerInstance) {
        instance = loggerInstance;
    }

    public void info(String msg) {
        log.info(LOG_AREA + msg);
    }

    public void debug(String msg) {
        log.debug(LOG_AREA + msg);
    }

    public void trace(String msg) {
        log.trace(LOG_AREA + msg);
    }

    public void warn(String msg) {
        log.warn(LOG_AREA + msg);
    }

    public void error(String msg) {
        log.error(LOG_AREA + msg);
    }

    /**
     * Throwables go to the log without the prefix.
     */
    public void error(Throwable t) {
        log.error(t);
    }
}
