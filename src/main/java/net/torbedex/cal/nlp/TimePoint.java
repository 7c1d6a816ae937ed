/*
 * Wraps a Joda DateTime together with a flag telling whether the value carries a time of day or
 * only a date. Joda DateTime is immutable, so each plus and with method returns a new TimePoint;
 * most keep the flag, plusHours and plusMinutes set it, startOfDay clears it and withTime takes it
 * as an argument. ParsedMatch builds dates by taking the current local time, relabelling it as UTC
 * with withZone and then overwriting the date and time fields.
 */
package net.torbedex.cal.nlp;

import android.text.format.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TimePoint {
	
	private DateTime time;
	
	private boolean hasTime;
	
	/**
	 * The current instant in the default zone, marked untimed although its clock fields are not
	 * zero; ParsedMatch overwrites them with withTime or startOfDay.
	 */
	public TimePoint() {
		this.time = new DateTime();
		this.hasTime = false;
	}
	
	public TimePoint(boolean timed) {
		this.time = new DateTime();
		this.hasTime = timed;
	}

    public TimePoint(DateTime time, boolean hasTime) {
        this.time = time;
        this.hasTime = hasTime;
    }

    public DateTime getTime() {
        return this.time;
    }
	
	public void setHasTime(boolean hasTime) {
		this.hasTime = hasTime;
	}
	
	/**
	 * True if flagged or if the instant is not a whole number of UTC days from the epoch, e.g.
	 * 10:30 UTC leaves 37,800,000 ms and counts as timed, while a UTC midnight with the flag off
	 * does not.
	 */
	public boolean isTimeSet() {
		return hasTime | ((time.getMillis() % DateUtils.DAY_IN_MILLIS) != 0);
	}
	
	public boolean hasTimeComponent() {
		return ((time.getMillis() % DateUtils.DAY_IN_MILLIS) != time.getMillis());
	}
	
	public boolean isBefore(TimePoint other) {
		return time.isBefore(other.getTime());
	}
	
	public boolean isInPast() {
		return time.isBeforeNow();
	}
	
	public boolean isInFuture() {
		return time.isAfterNow();
	}
	
	public long getMillis() {
		return time.getMillis();
	}
	
	public int getYear() {
		return time.getYear();
	}
	
	public int getMonth() {
		return time.getMonthOfYear();
	}
	
	public int getDayOfWeek() {
		return time.getDayOfWeek();
	}
	
	public int getDayOfMonth() {
		return time.getDayOfMonth();
	}
	
	public int getHour() {
		return time.getHourOfDay();
	}
	
	public int getMinute() {
		return time.getMinuteOfHour();
	}
	
	TimePoint plusDays(int days) {
		return new TimePoint(time.plusDays(days), hasTime);
	}
	
	TimePoint plusWeeks(int weeks) {
		return new TimePoint(time.plusWeeks(weeks), hasTime);
	}
	
	TimePoint plusMonths(int months) {
		return new TimePoint(time.plusMonths(months), hasTime);
	}
	
	TimePoint plusYears(int years) {
		return new TimePoint(time.plusYears(years), hasTime);
	}
	
	TimePoint plusHours(int hours) {
		return new TimePoint(time.plusHours(hours), true);
	}
	
	TimePoint plusMinutes(int minutes) {
		return new TimePoint(time.plusMinutes(minutes), true);
	}
	
	/**
	 * A shift by whole days, e.g. 86,400,000 ms, keeps the flag as it was; any other amount marks
	 * the result as timed.
	 */
	TimePoint plusMillis(int millis) {
		DateTime newTime = time.plusMillis(millis);
		boolean setTime = hasTime | ((millis % DateUtils.DAY_IN_MILLIS) != 0);
		return new TimePoint(newTime, setTime);
	}
	
	/**
	 * Keeps the field values and changes the instant, so 09:00 local becomes 09:00 UTC.
	 */
	TimePoint withZone(DateTimeZone zone) {
		return new TimePoint(time.withZoneRetainFields(zone), hasTime);
	}
	
	TimePoint withDayOfMonth(int day) {
		return new TimePoint(time.withDayOfMonth(day), hasTime);
	}
	
	TimePoint withMonth(int month) {
		return new TimePoint(time.withMonthOfYear(month), hasTime);
	}
	
	TimePoint withSecond(int second) {
		return new TimePoint(time.withSecondOfMinute(second), hasTime);
	}
	
	TimePoint withMillis(int ms) {
		return new TimePoint(time.withMillisOfSecond(ms), hasTime);
	}
	
	TimePoint withTime(boolean timed, int hour, int minute, int second, int milli) {
		return new TimePoint(time.withTime(hour, minute, second, milli), timed);
	}
	
	TimePoint startOfDay() {
		return new TimePoint(time.withTime(0, 0, 0, 0), false);
	}
	
	TimePoint withDate(int y, int m, int d) {
		return new TimePoint(time.withDate(y, m, d), hasTime);
	}
	
}
