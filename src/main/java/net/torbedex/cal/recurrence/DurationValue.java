package net.torbedex.cal.recurrence;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An RFC 5545 duration such as "P1D", "PT1H30M" or "P1W" (the "T" may be left out). */
public class DurationValue {
    private static final Pattern FORMAT =
            Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");
    private static final long[] UNIT_MILLIS = {DateUtils.WEEK_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS, DateUtils.SECOND_IN_MILLIS};

    private long millis;

    public DurationValue() {
    }

    public void parse(String value) throws ParseException {
        Matcher m = FORMAT.matcher(value == null ? "" : value.trim());
        if (!m.matches() || value.trim().length() < 3)
            throw new ParseException("Bad duration: " + value, 0);
        millis = 0;
        for (int group = 2; group <= 6; group++)
            if (m.group(group) != null)
                millis += Long.parseLong(m.group(group)) * UNIT_MILLIS[group - 2];
        if ("-".equals(m.group(1)))
            millis = -millis;
    }

    public long getMillis() {
        return millis;
    }
}
