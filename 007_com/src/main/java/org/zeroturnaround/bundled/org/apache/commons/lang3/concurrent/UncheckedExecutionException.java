package org.zeroturnaround.bundled.org.apache.commons.lang3.concurrent;

import org.zeroturnaround.bundled.org.apache.commons.lang3.exception.UncheckedException;

/**
 * An unchecked version of {@link java.util.concurrent.ExecutionException}.
 */
public class UncheckedExecutionException extends UncheckedException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new exception with the specified cause.
     *
     * @param cause
     *            the cause (which is saved for later retrieval by the getCause() method).
     */
    public UncheckedExecutionException(final Throwable cause) {
        // Only a cause constructor exists, so every instance wraps an existing Throwable rather
        // than carrying a message of its own.
        super(cause);
    }

}
