/*
 * Unchecked exception that can be built with no details, a message only, or a cause only.
 */
package com.talnolio.jrebel.android.util.retry;

public class RetryException extends RuntimeException {

	public RetryException() {
		super();
	}

	public RetryException(String message) {
		super(message);
	}

	public RetryException(Throwable cause) {
		super(cause);
	}

}
