package org.zeroturnaround.bundled.org.apache.commons.lang3.concurrent;

import org.zeroturnaround.bundled.org.apache.commons.lang3.exception.UncheckedException;

/**
 * An unchecked version of {@link java.util.concurrent.TimeoutException}.
 */
public class UncheckedTimeoutException extends UncheckedException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new exception with the specified cause.
     *
     * @param cause
     *            the cause (which is saved for later retrieval by the getCause() method).
     */
    public UncheckedTimeoutException(final Throwable cause) {
        // Only a cause constructor exists, so every instance wraps the original timeout failure
        // rather than carrying a message of its own.
        super(cause);
    }

}
