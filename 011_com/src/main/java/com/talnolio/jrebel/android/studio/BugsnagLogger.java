/*
 * Writes log lines tagged Bugsnag: info goes to standard output, warnings to standard error, and
 * an error is logged as a warning followed by its stack trace.
 */
package com.talnolio.jrebel.android.studio;

public class BugsnagLogger {
	
	public void logInfo(String message) {
		System.out.println(String.format("[%s] INFO: %s", "Bugsnag", message));
	}

	public void logWarning(String message) {
		System.err.println(String.format("[%s] WARNING: %s", "Bugsnag", message));
	}

	/**
	 * The message goes through logWarning first, so it lands on standard error just before the
	 * trace; a null exception throws NullPointerException after the message is printed.
	 */
	public void logError(String message, Throwable exception) {
		logWarning(message);
		exception.printStackTrace(System.err);
	}
}
