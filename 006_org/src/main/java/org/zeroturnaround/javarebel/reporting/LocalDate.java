/*
 * Holds a calendar date as plain year, month and day fields that cannot change once built.
 * Factories read those fields from a Calendar obtained from Time, and converters rebuild a
 * Calendar for millis or Date output. Ordering, equality and hashing use only the three fields, so
 * time-of-day never affects them.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LocalDate implements Serializable, Comparable<LocalDate> {

	private static final String ISO_FORMAT = "yyyy-MM-dd";

	private static final long serialVersionUID = 1L;

	private final int year;
	private final int month; // 1-12
	private final int day; // 1-31

	private LocalDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public static LocalDate now() {
		return LocalDate.from(Time.calendar());
	}

	/**
	 * The fields are stored without any range check, and values are only interpreted once
	 * toCalendar hands them to Calendar.
	 */
	public static LocalDate of(int year, int month, int day) {
		return new LocalDate(year, month, day);
	}

	public static LocalDate from(Date date) {
		Calendar cal = Time.calendar();
		cal.setTime(date);
		return from(cal);
	}

	public static LocalDate from(long utcMillis) {
		Calendar cal = Time.calendar();
		cal.setTimeInMillis(utcMillis);
		return from(cal);
	}

	public static LocalDate from(Calendar cal) {
		// Calendar months start at 0, hence the +1 to match the 1-12 month field.
		return new LocalDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}

	public static LocalDate parse(String isoDate) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(ISO_FORMAT, Locale.US);
		// The formatter's zone is set from Time.timeZone() before parsing, so the string is read
		// in that zone rather than in the JVM default.
		format.setTimeZone(Time.timeZone());
		return from(format.parse(isoDate));
	}

	public LocalDate plusDays(int amount) {
		// Minimize Calendar use
		int newDay = this.day + amount;
		// Every month has at least 28 days, so a result from 1 to 27 needs no rollover. For
		// example, day 10 plus 5 gives 15 directly, while day 25 plus 5, or day 3 minus 4, goes
		// through Calendar.
		if (newDay >= 1 && newDay < 28) { // common case: only stay within month
			return new LocalDate(this.year, this.month, newDay);
		} else {
			Calendar cal = toCalendar();
			cal.add(Calendar.DAY_OF_MONTH, amount);
			return from(cal);
		}
	}

	public Calendar toCalendar() {
		Calendar cal = Time.calendar();
		// clear() also zeroes the time-of-day fields, so toMillis and toDate give the start of the
		// day instead of carrying over any time the calendar already held.
		cal.clear();
		cal.set(this.year, this.month - 1, this.day);
		return cal;
	}

	public long toMillis() {
		return toCalendar().getTimeInMillis();
	}

	public Date toDate() {
		return toCalendar().getTime();
	}

	public String asIsoString() {
		return toString();
	}

	@Override
	public int compareTo(LocalDate o) {
		int y = compare(this.year, o.year);
		if (y != 0) return y;
		int m = compare(this.month, o.month);
		if (m != 0) return m;
		return compare(this.day, o.day);
	}

	private static int compare(int x, int y) {
		return (x < y) ? -1 : ((x == y) ? 0 : 1);
	}

	@Override
	public String toString() {
		return String.format("%04d-%02d-%02d", this.year, this.month, this.day);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LocalDate other = (LocalDate) o;
		return this.year == other.year && this.month == other.month && this.day == other.day;
	}

	@Override
	public int hashCode() {
		return (this.year * 31 + this.month) * 31 + this.day;
	}
}
