package org.zeroturnaround.bundled.org.apache.commons.io.output;

/**
 * A wrapper around an {@link Appendable} that handles {@link java.io.IOException IOExceptions} by enclosing them in {@link java.io.UncheckedIOException UncheckedIOExceptions}.
 */
public interface UncheckedAppendable extends Appendable {

    /**
     * Gets an instance for the given Appendable.
     *
     * @param appendable the Appendable.
     * @return an instance for the given Appendable.
     */
    static UncheckedAppendable on(final Appendable appendable) {
        // Each call returns a new wrapper around the given Appendable. The append overloads return
        // UncheckedAppendable, so calls can be chained without catching IOException at each step.
        return new UncheckedAppendableImpl(appendable);
    }

    /**
     * {@inheritDoc}
     *
     * @throws java.io.UncheckedIOException wrapping an {@link java.io.IOException} if an I/O error occurs
     */
    @Override
    UncheckedAppendable append(char c);

    /**
     * {@inheritDoc}
     *
     * @throws java.io.UncheckedIOException wrapping an {@link java.io.IOException} if an I/O error occurs
     */
    @Override
    UncheckedAppendable append(CharSequence csq);

    /**
     * {@inheritDoc}
     *
     * @throws java.io.UncheckedIOException wrapping an {@link java.io.IOException} if an I/O error occurs
     */
    @Override
    UncheckedAppendable append(CharSequence csq, int start, int end);

}
