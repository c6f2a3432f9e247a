package org.zeroturnaround.bundled.org.apache.commons.io.function;

import java.io.IOException;

/**
 * Like {@link Runnable} but throws {@link IOException}.
 *
 * @see Runnable
 */
@FunctionalInterface
public interface IORunnable {

    /**
     * Creates a Runnable that runs this instance through {@link Uncheck#run}.
     *
     * @return a Runnable that runs this instance through {@link Uncheck#run}.
     */
    default Runnable asRunnable() {
        // Every call of the returned Runnable runs this instance again. Failures surface unchecked
        // through Uncheck.run, so the Runnable can be used where checked exceptions are not
        // allowed.
        return () -> Uncheck.run(this);
    }

    /**
     * Runs this operation.
     *
     * @throws IOException Thrown when an I/O error occurs.
     */
    void run() throws IOException;
}
