/*
 * Holds an amount with a TimeUnit and converts it using TimeUnit.convert; for example,
 * TimeSpan.of(3).toMillis() is 3000.
 */
package com.talnolio.jrebel.android.studio;

import java.util.concurrent.TimeUnit;

public class TimeSpan {

  private final long amount;

  private final TimeUnit unit;

  public static TimeSpan of(long amount) {
    return new TimeSpan(amount, TimeUnit.SECONDS);
  }

  public TimeSpan(long amount, TimeUnit unit) {
    this.amount = amount;
    this.unit = unit;
  }

  public long toMillis() {
    return convertTo(TimeUnit.MILLISECONDS);
  }

  public long convertTo(TimeUnit targetUnit) {
    // Converting to a coarser unit truncates, so 1500 milliseconds converted to SECONDS gives 1.
    return targetUnit.convert(amount, unit);
  }

  @Override
  public String toString() {
    // TimeSpan.of(3) prints as 3 seconds.
    String suffix = unit.toString().toLowerCase();
    return amount + " " + suffix;
  }
}
