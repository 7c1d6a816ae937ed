/*
 * Copies one instance row from a cursor into fields, shifting begin and end by
 * CalActivity.timeZone's offset at begin, choosing a colour and marking the record hidden unless
 * its importance is one of four values.
 */
package net.torbedex.cal;

import android.database.Cursor;
import android.os.Build;

import net.torbedex.cal.SpecialViews.CategoryPickerDialog;

public class EventRecord {
    protected long eventId;
    protected boolean allDay;
    protected String title;
    protected long begin;
    protected long end;
    protected long timeZoneOffset;
    protected String description;
    protected int colorIndex;
    protected long julianStart;
    protected long julianEnd;
    protected boolean isHidden;
    protected int reminderCount;
 
    public EventRecord(Cursor cursor) {
        readCursor(cursor);
    }
 
    void readCursor(Cursor cursor) {
        eventId = cursor.getLong(0);
        title = cursor.getString(2);
        begin = cursor.getLong(9);
        // Both times use the offset taken at begin; example: an offset of 3600000 turns begin 0
        // into 3600000, and end gets the same shift even if the offset differs at end.
        timeZoneOffset = CalActivity.timeZone.getOffset(begin);
        begin += timeZoneOffset;
        end = cursor.getLong(10);
        end += timeZoneOffset;
        julianStart = cursor.getLong(16);
        julianEnd = cursor.getLong(17);
        description = cursor.getString(3);
        this.colorIndex = resolveColor(cursor);
        reminderCount = cursor.getInt(13);
        this.allDay = cursor.getInt(14) == 1;
        int importance = cursor.getInt(18);
        // Only 500, 600, 700 and 800 keep the record visible, the same set CalendarInfo treats as
        // important.
        isHidden = importance != 500 && importance != 600 && importance != 700 && importance != 800;
    }
 
    long getEventId(){
       return eventId; 
    }
    public long getBegin(){
        return begin; 
     }
    public long getEnd(){
        return end; 
     }
    /**
     * Uses the first source that applies: a column 11 index from 1 to 11, then, when column 5 is
     * null, a pre-Lollipop preference, a column 12 index from 1 to 24, or column 8; otherwise
     * column 5 itself.
     */
    public static int resolveColor(Cursor c) {
        int index = 0;
        if (!c.isNull(11))
            try {
                index = Integer.parseInt(c.getString(11));
            } catch (NumberFormatException e) {
            }
        if(index > 0 && index <= 11) {
            return CategoryPickerDialog.colorsBySlot[index][0];
        }
        if(c.isNull(5)) {
            String colorPrefKey = "35" + c.getString(1);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && CalActivity.prefs != null
                    && CalActivity.prefs.contains(colorPrefKey)) {
                index = CalActivity.prefs.getInt(colorPrefKey, 0);
                if (index == 0)
                    return CalendarsActivity.getDefaultColor(CalActivity.getTitleForId(c.getLong(1)));

                return CategoryPickerDialog.colorsById[index][0];
            }
            // index may still hold a column 11 value outside 1 to 11; example: 15 with column 12
            // null returns colorsById[15][0].
            if(!c.isNull(12))
                try {
                    index = Integer.parseInt(c.getString(12));
                } catch (NumberFormatException e) {
                }
            if(index > 0 && index <= 24)
                return CategoryPickerDialog.colorsById[index][0];
            return c.getInt(8);
        }
        return c.getInt(5);
    }
}
