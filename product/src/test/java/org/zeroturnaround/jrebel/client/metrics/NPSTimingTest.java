package org.zeroturnaround.jrebel.client.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.util.SystemClock;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

class NPSTimingTest {

  private static final long DAY = 24L * 60 * 60 * 1000;

  @AfterEach
  void restoreClock() {
    NPSStartup.CLOCK = new SystemClock();
  }

  @Test
  void theSurveyShowsInTheGuidsWindowAndWaitsTwoWeeksAfterAStoredShow() {
    long now = 1767225600000L + 59 * DAY; // 1 March 2026 UTC, day 60 of the first half-year
    NPSStartup.CLOCK = () -> now;
    DayInPeriod today = DayInPeriod.getCurrentDay(now);
    assertEquals("60.1", today.toString());
    assertTrue(NPSSender.shouldShowForGuid(now, today, 0L, 0L));
    assertFalse(NPSSender.shouldShowForGuid(now, new DayInPeriod(61, false), 0L, 0L)); // the guid's window starts tomorrow

    NPSStartup.onNotificationDisplayed(); // stores the show time
    long lastShow = PreferencesWrapper.getInstance().getLongPref("ide.nps.last-show-time", 0L).getValue();
    assertEquals(now, lastShow);
    assertFalse(NPSSender.shouldShowForGuid(now + 13 * DAY, today, 0L, lastShow));
    assertTrue(NPSSender.shouldShowForGuid(now + 14 * DAY, today, 0L, lastShow));
  }
}
