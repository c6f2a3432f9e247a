/*
 * Checked exception for a failed activation that carries an ActivationReason callers can branch
 * on, alongside the message.
 */
package com.talnolio.jrebel.android.studio.license;

public class ActivationException extends Exception {
    public enum ActivationReason {
        ALREADY_TRIALED,
        FIRST_NAME_INVALID,
        LAST_NAME_INVALID,
        EMAIL_INVALID,
        UNEXPECTED
    }

    private ActivationReason reason;

    public ActivationException(ActivationReason reason, String message) {
        super(message);
        this.reason = reason;
    }

    /**
     * Wrapping any exception always yields UNEXPECTED with a fixed message; the original exception
     * stays as the cause.
     */
    public ActivationException(Exception e) {
        super("Failed activating JRebel for Android", e);
        this.reason = ActivationReason.UNEXPECTED;
    }

    public ActivationReason getReason() {
        return reason;
    }
}
