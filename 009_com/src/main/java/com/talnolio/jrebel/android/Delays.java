package com.talnolio.jrebel.android;

import java.util.concurrent.TimeUnit;

/**
 * The pause between two attempts of a RetryingCallable.
 */
public final class Delays {
    private final long amount;
    private final TimeUnit unit;

    public Delays(long amount, TimeUnit unit) {
        this.amount = amount;
        this.unit = unit;
    }

    /** A pause of the given seconds. */
    public static Delays fixed(long seconds) {
        return new Delays(seconds, TimeUnit.SECONDS);
    }

    /** A pause of the given milliseconds. */
    public static Delays constant(long millis) {
        return new Delays(millis, TimeUnit.MILLISECONDS);
    }

    public long toMillis() {
        return unit.toMillis(amount);
    }

    @Override
    public String toString() {
        return amount + " " + unit.toString().toLowerCase();
    }
}
