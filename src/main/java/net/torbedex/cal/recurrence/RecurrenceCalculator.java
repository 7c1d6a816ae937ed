package net.torbedex.cal.recurrence;

import android.text.format.Time;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import java.util.TimeZone;
import java.util.TreeSet;

/** Expands a recurrence set into its occurrence times. */
public class RecurrenceCalculator {

    /** The most occurrences one expansion returns, so that an endless minutely rule ends too. */
    private static final int MAX_OCCURRENCES = 10000;

    public RecurrenceCalculator() {
    }

    /**
     * The occurrences of set from dtStart that fall in [rangeStart, rangeEnd], ascending: the
     * rules' and RDATE's times less the EXRULE's and EXDATE's.
     */
    public long[] expand(Time dtStart, RecurrenceBuilder set, long rangeStart, long rangeEnd) throws RecurrenceException {
        TimeZone zone = TimeZone.getTimeZone(dtStart.timezone == null ? Time.TIMEZONE_UTC : dtStart.timezone);
        long start = dtStart.toMillis(false);
        TreeSet<Long> times = new TreeSet<>();
        for (RecurrenceRule rule : set.rules)
            if (rule != null)
                add(times, rule, start, zone, rangeStart, rangeEnd);
        for (long time : dates(set.rdate, zone))
            if (time >= rangeStart && time <= rangeEnd)
                times.add(time);
        TreeSet<Long> excluded = new TreeSet<>();
        for (RecurrenceRule rule : set.exrules)
            add(excluded, rule, start, zone, rangeStart, rangeEnd);
        for (long time : dates(set.exdate, zone))
            excluded.add(time);
        times.removeAll(excluded);
        long[] result = new long[times.size()];
        int i = 0;
        for (long time : times)
            result[i++] = time;
        return result;
    }

    private static void add(TreeSet<Long> times, RecurrenceRule rule, long start, TimeZone zone, long rangeStart, long rangeEnd) {
        RecurrenceRuleIterator it = rule.rule.iterator(start, zone);
        it.fastForward(rangeStart);
        while (it.hasNext() && times.size() < MAX_OCCURRENCES) {
            long time = it.nextMillis();
            if (time > rangeEnd)
                break;
            times.add(time);
        }
    }

    private static long[] dates(String list, TimeZone zone) throws RecurrenceException {
        if (list == null || list.trim().isEmpty())
            return new long[0];
        String[] values = list.trim().split(",");
        long[] times = new long[values.length];
        try {
            for (int i = 0; i < values.length; i++) {
                String value = values[i].trim();
                int colon = value.lastIndexOf(':');
                if (colon >= 0)
                    value = value.substring(colon + 1);
                times[i] = DateTime.parse(value.endsWith("Z") ? null : zone, value).getTimestamp();
            }
        } catch (IllegalArgumentException e) {
            throw new RecurrenceException(list + ": " + e.getMessage());
        }
        return times;
    }
}
