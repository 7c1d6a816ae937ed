/*
 * Builds an event summary from one calendar cursor row. The constructor copies the row's values
 * into fields once, so later cursor moves do not change them. The colour comes from
 * EventRecord.resolveColor on the same cursor.
 */
package net.torbedex.cal;

import android.database.Cursor;

class EventTag {
    protected long id;
    protected String title;
    protected String location;
    protected int kind;
    protected long startTime;
    protected String subtitle;
    protected int color;
    protected boolean allDay;

    public EventTag(Cursor c) {
        loadFromCursor(c);
    }

    /**
     * Reads by fixed column index, so the cursor must follow this order: 0 id, 2 title, 3
     * location, 4 subtitle, 9 start, 13 kind, 14 all-day.
     */
    void loadFromCursor(Cursor cursor) {
        id = cursor.getLong(0);
        title = cursor.getString(2);
        subtitle = cursor.getString(4);
        location = cursor.getString(3);
        // Only location is normalised: a null becomes an empty string, while title and subtitle
        // can stay null.
        if (location == null)
            location = "";
        startTime = cursor.getLong(9);
        color = EventRecord.resolveColor(cursor);
        kind = cursor.getInt(13);
        // All-day only when the column is exactly 1.
        allDay = cursor.getInt(14) == 1;
    }

    long getId() { return id; }



    public long getStartTime() {
        return startTime;
    }
}
