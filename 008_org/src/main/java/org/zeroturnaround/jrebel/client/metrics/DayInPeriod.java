package org.zeroturnaround.jrebel.client.metrics;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * A day number in a half-year period plus a group flag. getDayGroup derives one from a guid and
 * getCurrentDay derives one from the clock.
 */
public class DayInPeriod {
	private static final Log log = JRebelClientAdapter.getInstance().getLogger(DayInPeriod.class);

	/**
	 * Period length in days.
	 */
	public static final int PERIOD_LENGTH_IN_DAYS = 180;

	/**
	 * The day "window" to check, counted from the guid's day in the period.
	 */
	public static final int SHOWING_WINDOW_LENGTH_IN_DAYS = 30;
	private final int day;
	private final boolean secondGroup;

	public DayInPeriod(int day, boolean secondGroup) {
		this.day = day;
		this.secondGroup = secondGroup;
	}

	public int getDay() {
		return day;
	}

	public boolean isSecondGroup() {
		return secondGroup;
	}

	@Override
	public String toString() {
		return String.valueOf(day) + (secondGroup ? ".2" : ".1");
	}

	/**
	 * Checks whether this guid day falls into the showing window for the given current day.
	 *
	 * @param currentDay the day/part representing the "day window" we are checking for
	 * @return true if the current day is within the showing window of this guid day, either in the same half-year or wrapped over into the other half-year
	 */
	public boolean dayInThisGroup(DayInPeriod currentDay) {
		log.debug("dayInThisGroup - guidDay: {} currentDay: {}", this, currentDay);
		// Same group: the window is days day to day + 29, so a guid day of 170 shows on current
		// days 170 to 199.
		if (currentDay.getDay() >= this.getDay() && currentDay.getDay() < (this.getDay() + SHOWING_WINDOW_LENGTH_IN_DAYS)) {
			if (this.isSecondGroup() == currentDay.isSecondGroup()) {
				log.debug("SHOW");
				return true;
			}
		}

		log.debug("SecondCheck");

		// Wrap case: guid day 170 and current day 5 in the other group give 5 + 180 = 185 < 200,
		// so it shows.
		if (currentDay.getDay() < this.getDay()) {
			log.debug("MAYBESHOW");
			// The window of a guid near the end of a period can wrap over into the start of the next half-year.
			if (currentDay.getDay() + PERIOD_LENGTH_IN_DAYS < this.getDay() + SHOWING_WINDOW_LENGTH_IN_DAYS) {
				if (this.isSecondGroup() != currentDay.isSecondGroup()) {
					return true;
				}
				return false;
			}
			return false;
		}
		log.debug("DONTSHOW");
		return false;
	}


	static PeriodInfo getCurrentPeriod(long currentTime) {
		Calendar periodStartMonthCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		periodStartMonthCal.setTimeInMillis(currentTime);
		boolean isSecond = false;

		// Months are zero-based; July to December form the second period.
		if (periodStartMonthCal.get(Calendar.MONTH) >= Calendar.JULY) {
			// Second half of the calendar year.
			periodStartMonthCal.set(Calendar.MONTH, Calendar.JULY);
			isSecond = true;
		} else {
			// First half of the calendar year
			periodStartMonthCal.set(Calendar.MONTH, Calendar.JANUARY);
		}
		periodStartMonthCal.set(Calendar.DAY_OF_MONTH, 1);
		// Zeroes the time of day, so the period starts at midnight UTC on the first of the month.
		periodStartMonthCal = DateUtils.truncate(periodStartMonthCal, Calendar.DAY_OF_MONTH);
		return new PeriodInfo(periodStartMonthCal.getTimeInMillis(), isSecond);
	}


	public static DayInPeriod getCurrentDay(long currentTime) {
		PeriodInfo currentPeriod = getCurrentPeriod(currentTime);

		// Whole days elapsed plus one, so noon UTC on January 3 gives 2 + 1 = 3. July to December
		// has 184 days, so this can exceed 180.
		int dayInPeriod = (int) TimeUnit.MILLISECONDS.toDays(currentTime - currentPeriod.periodStartMillis) + 1;
		return new DayInPeriod(dayInPeriod, currentPeriod.isSecondInYear);
	}

	/**
	 * Start of a half-year period and whether it is the second half of the year.
	 */
	public static class PeriodInfo {
		public final long periodStartMillis;
		public final boolean isSecondInYear;

		public PeriodInfo(long periodStartMillis, boolean isSecondInYear) {
			this.periodStartMillis = periodStartMillis;
			this.isSecondInYear = isSecondInYear;
		}
	}

	public static DayInPeriod getDayGroup(String guid) {
		// Use the first 4 bytes of the decoded GUID as int for the day, the next byte for the group.
		byte[] bytes = Base64.getDecoder().decode(guid.getBytes());
		// The guid must decode from Base64 to at least five bytes, or the decoding or the reads
		// below throw.
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

		int value = byteBuffer.getInt();
		// The remainder lies in -179..179, so the day is always 1..180.
		int group = Math.abs(value % PERIOD_LENGTH_IN_DAYS) + 1;

		// Even bytes, negative ones included, give the second group.
		return new DayInPeriod(group, byteBuffer.get() % 2 == 0);
	}

}
