/*
 * Sends each message to two places: the IDE message log page, as a "JREBEL: " line with a level
 * tag, and the library Log. Errors are also printed to System.err. The single-argument error
 * method hands a Throwable to the two-argument form with a null message, so only the throwable's
 * details are written.
 */
package com.talnolio.jrebel.util;

import oracle.ide.log.LogManager;

import org.zeroturnaround.jrebel.client.logger.Log;

public class Logger {

	private static final Log log = Log.getInstance(Logger.class);

	private static final String LOG_PREFIX = "JREBEL: ";

	/**
	 * A null non-Throwable message throws NullPointerException from toString before anything is
	 * logged.
	 */
	public static void error(Object message) {
		if (message instanceof Throwable) {
			error(null, (Throwable) message);
		}
		else {
			log(LOG_PREFIX + "[ERROR]   " + message.toString());
			System.err.println(message.toString());
			log.error(String.valueOf(message));
		}
	}

	public static void error(Object message, Throwable t) {
		if (message != null) {
			log(LOG_PREFIX + "[ERROR]   " + message.toString());
			System.err.println(message.toString());
		}
		if (t != null) {
			log(LOG_PREFIX + "[ERROR]   " + t.getClass().getName());
			log(LOG_PREFIX + "[ERROR]   " + t.getMessage());

			StackTraceElement[] trace = t.getStackTrace();

			if (trace != null && trace.length > 0) {

				// only the top frames go to the IDE log
				int max = trace.length > 6 ? 6 : trace.length;

				for (int i = 0; i < max; i++) {
					StackTraceElement el = trace[i];
					log(LOG_PREFIX + "        \t" + el.getClassName() + "." + el.getMethodName() + "(" + el.getLineNumber() + ")");
					log(LOG_PREFIX + "        \t....");
				}
				t.printStackTrace();
			}
		}

		// When the message is null, String.valueOf makes it "null" here.
		log.error(String.valueOf(message), t);
	}

	public static void warn(Object message) {
		// As in info and debug, toString makes a null message throw before either log is written.
		log(LOG_PREFIX + "[WARNING] " + message.toString());
		log.warn(String.valueOf(message));
	}

	public static void info(Object message) {
		log(LOG_PREFIX + "[INFO]    " + message.toString());
		log.info(String.valueOf(message));
	}

	public static void debug(Object message) {
		log(LOG_PREFIX + "[DEBUG]   " + message.toString());
		log.debug(String.valueOf(message));
	}

	private static void log(Object message) {
		// The log window is shown before every line, so each message brings it into view.
		LogManager.getLogManager().showLog();
		LogManager.getLogManager().getMsgPage().log(message + "\n");
	}
}
