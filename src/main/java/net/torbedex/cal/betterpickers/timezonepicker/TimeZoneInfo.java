/*
 * Wraps a TimeZone and derives its labels: the city once in the constructor, and the offset afresh
 * on each getGmtOffsetString call.
 */
package net.torbedex.cal.betterpickers.timezonepicker;

import java.util.TimeZone;

/**
 * One time zone as the picker lists it: its id, a city taken from the id, and its offset from GMT
 * now. displayName stays null until a caller sets it.
 */
public class TimeZoneInfo {
    public String timeZoneId;
    public String city;
    public String displayName;
    private final TimeZone timeZone;

    /** The country code is not used to label the zone. */
    public TimeZoneInfo(TimeZone timeZone, String country) {
        this.timeZone = timeZone;
        timeZoneId = timeZone.getID();
        // Takes the text after the last slash and turns underscores into spaces, so
        // America/New_York gives New York; an id without a slash is kept whole.
        city = timeZoneId.substring(timeZoneId.lastIndexOf('/') + 1).replace('_', ' ');
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /** The offset in effect now, as "GMT+5:30" or "GMT-8". */
    public String getGmtOffsetString() {
        int minutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        String text = "GMT" + (minutes < 0 ? "-" : "+") + Math.abs(minutes) / 60;
        // getOffset includes daylight saving at that instant. An offset of 330 minutes gives
        // GMT+5:30, and -30 gives GMT-0:30, because the sign comes from minutes rather than from
        // the hour.
        return minutes % 60 == 0 ? text : text + ":" + String.format("%02d", Math.abs(minutes) % 60);
    }
}
