/*
 * Fills a task from a task cursor row read by column position, deriving its all-day flag, reminder
 * and recurrence flags, color and display day.
 */
package net.torbedex.cal;

import android.content.Context;
import android.database.Cursor;

import net.torbedex.cal.SpecialViews.CategoryPickerDialog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;

public class TaskEvent extends EventBase {

    public boolean completed;
    public boolean recurring;

    public TaskEvent fillFromCursor(Context context, Cursor cursor) {

        id = cursor.getLong(0);
        // A zero in column 7 marks the task as all-day.
        allDay = cursor.getLong(7)==0;
        long startMillis = cursor.getLong(6);
        start = new DateTime(startMillis, DateTimeZone.UTC);

        title = cursor.getString(2);

        int reminderA = cursor.getInt(14);
        int reminderB = cursor.getInt(15);
        // Example: column 15 of -1 means no reminder, and 0 with column 14 of -1 also means none,
        // while 0 with column 14 of 10 means a reminder.
        hasReminder = (reminderB != -1) && (reminderB != 0 || reminderA != -1);

        flagged = cursor.getInt(5)==1;
        // Column 4 indexes the category color table, and the first entry of that row is taken.
        color = CategoryPickerDialog.colorsById[cursor.getInt(4)][0];

        // Column 13 is the task's rule (rrule), so recurring is true for a repeating task.
        recurring = !cursor.isNull(13) && !cursor.getString(13).isEmpty();
        hasAttachments = !cursor.isNull(16) && !cursor.getString(16).isEmpty();

        completed = cursor.getInt(17)==1;

        // Flagged tasks are placed on the day of column 8 and others on their start day, both as
        // UTC day numbers.
        if (flagged) julianDay = DateTimeUtils.toJulianDayNumber(cursor.getLong(8));
        else julianDay = DateTimeUtils.toJulianDayNumber(startMillis);

        origin = "net.torbedex.tasks";
        return this;
    }

}
