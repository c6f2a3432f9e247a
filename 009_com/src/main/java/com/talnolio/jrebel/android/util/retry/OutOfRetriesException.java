/*
 * Unchecked exception that always carries both a message and a cause.
 */
package com.talnolio.jrebel.android.util.retry;

public class OutOfRetriesException extends RuntimeException {

	public OutOfRetriesException(String message, Throwable cause) {
		super(message, cause);
	}

}
