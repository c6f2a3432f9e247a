package com.talnolio.jrebel.android.studio;

import org.joda.time.Period;

/**
 * The time window, in days from the first showing, within which a notification may show again.
 */
public class ShowCondition {

  private final Period period;

  private ShowCondition(Period period) {
    this.period = period;
  }

  public static ShowCondition of(long days) {
    return new ShowCondition(Period.days((int) days));
  }

  public Period getPeriod() {
    return period;
  }
}
