/*
 * Holds an amount paired with a TimeUnit and converts it on demand through TimeUnit.convert, which
 * truncates toward zero and saturates at the Long bounds on overflow.
 */
package com.talnolio.jrebel.android.studio;

import java.util.concurrent.TimeUnit;

/**
 * An amount of time in a given {@link TimeUnit}.
 */
public class Duration {
    private final long amount;
    private final TimeUnit unit;

    public static Duration ofSeconds(long seconds) {
        return new Duration(seconds, TimeUnit.SECONDS);
    }

    public Duration(long amount, TimeUnit unit) {
        this.amount = amount;
        this.unit = unit;
    }

    public long toMillis() {
        return convert(TimeUnit.MILLISECONDS);
    }

    public long convert(TimeUnit target) {
      return target.convert(amount, unit);
    }

    @Override
    public String toString() {
      // Prints the amount and the lower-cased unit name, for example 5 with SECONDS gives "5
      // seconds".
      return amount + " " + unit.toString().toLowerCase();
    }
}
