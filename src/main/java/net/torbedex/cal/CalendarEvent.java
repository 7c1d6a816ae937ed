/*
 * Builds one calendar event from a provider cursor row, reading columns by fixed position. It
 * turns the event's start and end into zoned times and works out the first and last local day
 * numbers the event covers. fillFromCursor must run before the fields are used; it loads the
 * shared time zone from CalActivity when unset and returns this for chaining. copy duplicates
 * every field, including those inherited from EventBase.
 */
package net.torbedex.cal;

import android.content.Context;
import android.database.Cursor;

import net.danlew.android.joda.JodaTimeAndroid;


import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEvent extends EventBase {

    public long lastJulianDay;
    public long firstJulianDay;
    public DateTime end;
    public String description;

    public CalendarEvent() {}

    public CalendarEvent(String title) {
        this.title = title;
    }

    public CalendarEvent fillFromCursor(Context context, Cursor cursor) {

        // The shared time zone is read in the timed branch below, so it must be loaded before any
        // column is converted.
        if (CalActivity.timeZone == null)
            CalActivity.loadSettingsAndSync(context, context.getContentResolver());

        JodaTimeAndroid.init(context);

        id = cursor.getLong(0);
        allDay = cursor.getInt(6)==1;
        start = new DateTime(cursor.getLong(9), allDay ? DateTimeZone.UTC :  DateTimeZone.forTimeZone(CalActivity.timeZone));
        firstJulianDay = cursor.getLong(16);
        if (allDay) {
            // All-day events are kept in UTC with an exclusive end, so one millisecond is removed:
            // an end at midnight of the next day falls back onto the event's own last day.
            end = new DateTime(cursor.getLong(10), DateTimeZone.UTC).minusMillis(1);
            lastJulianDay = cursor.getLong(17);
        }else {
            end = new DateTime(cursor.getLong(10),  DateTimeZone.forTimeZone(CalActivity.timeZone));
            // Adds the zone offset to the end instant so the day number is that of the local date
            // rather than the UTC date.
            lastJulianDay = DateTimeUtils.toJulianDayNumber(end.getMillis() + CalActivity.timeZone.getOffset(end.getMillis()));
            // An end exactly at midnight belongs to the previous day
            if (lastJulianDay - firstJulianDay > 0 && end.getHourOfDay() == 0 && end.getMinuteOfHour() == 0 && end.getSecondOfMinute() == 0 && end.getMillisOfSecond() == 0) {
                // Example: 22:00 to 00:00 the next day gives first day N and end day N+1, lowered
                // to N; an event that starts and ends at the same midnight keeps its day because
                // the difference is 0.
                lastJulianDay -= 1;
            }
        }


        // julianDay starts at the first covered day.
        julianDay = firstJulianDay;

        title = cursor.getString(2);
        if ((title == null || title.isEmpty()) && (context != null)) {
            title = context.getString(R.string.no_title);
        }

        description = cursor.getString(3);
        if (description == null)
            description = "";

        hasReminder = cursor.getInt(14)==1;
        // A reminder needs column 14 to hold exactly 1, while the flag needs column 13 to hold
        // exactly 2.
        flagged = cursor.getInt(13)==2;

        color = EventRecord.resolveColor(cursor);

        String extJSON = cursor.getString(4);

        hasAttachments = false;
        if (extJSON != null && !extJSON.isEmpty()) {
            try {
                // getString throws JSONException when the key is absent or the text is not valid
                // JSON, so those cases, like an empty value, leave hasAttachments false.
                if (!(new JSONObject(extJSON)).getString("attachments").isEmpty()) hasAttachments = true;
            } catch (JSONException ignored) {
            }
        }

        origin = CalActivity.getTitleForId(cursor.getLong(1));

        return this;
    }

    public CalendarEvent copy() {
        CalendarEvent newEvent = new CalendarEvent();
        newEvent.id = id;
        newEvent.allDay = allDay;
        // Joda DateTime values are immutable, so the copy can share start and end without a change
        // to one event reaching the other.
        newEvent.start = start;
        newEvent.end = end;
        newEvent.firstJulianDay = firstJulianDay;
        newEvent.lastJulianDay = lastJulianDay;
        newEvent.julianDay = julianDay;
        newEvent.title = title;
        newEvent.description = description;
        newEvent.hasReminder = hasReminder;
        newEvent.flagged = flagged;
        newEvent.color = color;
        newEvent.hasAttachments = hasAttachments;
        newEvent.origin = origin;
        return newEvent;
    }

}
