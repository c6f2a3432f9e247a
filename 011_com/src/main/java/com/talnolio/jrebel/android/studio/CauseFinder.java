package com.talnolio.jrebel.android.studio;

/**
 * Finds the first cause for a throwable object whose type matches {@code causeType}.
 */
public class CauseFinder {

    /**
     * Finds the first cause for a throwable object whose type matches {@code causeType}.
     *
     * @param original  a throwable object
     * @param causeType class of interesting cause
     * @param <T>       the type of {@code causeType}
     * @return a cause object which type matches {@code causeType} or null if it was not found.
     */
    public static <T> T findCause(Throwable original, Class<T> causeType) {
        // The original throwable itself is checked first; a null input or no match returns null.
        while (original != null && !causeType.isInstance(original)) {
            original = original.getCause();
        }
        // The cast holds because the loop ends only on a match or on null.
        return (T)original;
    }
}
