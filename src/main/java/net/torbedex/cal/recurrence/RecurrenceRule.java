package net.torbedex.cal.recurrence;

import net.torbedex.cal.ICS.ICalException;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.Freq;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule.Part;
import org.dmfs.rfc5545.recur.RecurrenceRule.RfcMode;
import org.dmfs.rfc5545.recur.RecurrenceRule.WeekdayNum;

import java.util.List;
import java.util.TimeZone;

/**
 * One RFC 5545 RRULE body, such as "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=4". frequency is 1..7 for
 * SECONDLY..YEARLY; days holds the BYDAY weekdays (0 Sunday .. 6 Saturday) with their ordinals
 * (0 when none), monthDays the BYMONTHDAY values (-1 the last day).
 */
public class RecurrenceRule {
    public int frequency;
    public int useFrequency;
    public int dayCount;
    public int[] days = new int[0];
    public int[] ordinals = new int[0];
    public int monthDayCount;
    public int[] monthDays = new int[0];

    org.dmfs.rfc5545.recur.RecurrenceRule rule;

    public RecurrenceRule() {
    }

    public void parse(String body) {
        try {
            rule = new org.dmfs.rfc5545.recur.RecurrenceRule(body, RfcMode.RFC5545_LAX);
        } catch (InvalidRecurrenceRuleException | IllegalArgumentException e) {
            throw new RecurrenceException(body + ": " + e.getMessage());
        }
        frequency = Freq.SECONDLY.ordinal() - rule.getFreq().ordinal() + 1;
        List<WeekdayNum> byDay = rule.hasPart(Part.BYDAY) ? rule.getByDayPart() : null;
        dayCount = byDay == null ? 0 : byDay.size();
        days = new int[dayCount];
        ordinals = new int[dayCount];
        for (int i = 0; i < dayCount; i++) {
            days[i] = byDay.get(i).weekday.ordinal();
            ordinals[i] = byDay.get(i).pos;
        }
        List<Integer> byMonthDay = rule.hasPart(Part.BYMONTHDAY) ? rule.getByPart(Part.BYMONTHDAY) : null;
        monthDayCount = byMonthDay == null ? 0 : byMonthDay.size();
        monthDays = new int[monthDayCount];
        for (int i = 0; i < monthDayCount; i++)
            monthDays[i] = byMonthDay.get(i);
    }

    /** Ends the series at utcMillis; a COUNT gives way to the UNTIL. */
    public void setUntil(long utcMillis) {
        rule.setUntil(new DateTime(TimeZone.getTimeZone("UTC"), utcMillis));
    }

    /** A days[] entry (0 Sunday .. 6 Saturday) as a Joda day of week (1 Monday .. 7 Sunday). */
    public static int toDayOfWeek(int day) {
        return day == 0 ? 7 : day;
    }

    @Override
    public String toString() {
        return rule.toString();
    }

    /** A rule that cannot be parsed; in an imported file that is an iCalendar format error. */
    public static class RecurrenceException extends ICalException {
        public RecurrenceException(String message) {
            super(message);
        }
    }
}
