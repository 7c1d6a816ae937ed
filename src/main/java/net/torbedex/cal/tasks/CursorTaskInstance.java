package net.torbedex.cal.tasks;

import android.database.Cursor;

/**
 * A task shown as a row of the all-day pane.
 */
public class CursorTaskInstance extends TaskInstance {
    public CursorTaskInstance(Cursor cursor) {
        super(cursor);
    }
}
