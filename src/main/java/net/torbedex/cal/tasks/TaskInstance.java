package net.torbedex.cal.tasks;

import android.database.Cursor;

import net.torbedex.cal.SpecialViews.CategoryPickerDialog;

/**
 * One task read from a row of CalActivity.taskProjection.
 */
public class TaskInstance {
    long id;
    long due;
    String title;
    boolean done;
    boolean recurring;
    int color;

    public TaskInstance(Cursor cursor) {
        loadFromCursor(cursor);
    }

    public void loadFromCursor(Cursor cursor) {
        id = cursor.getLong(0);
        title = cursor.getString(2);
        color = CategoryPickerDialog.colorsById[cursor.getInt(4)][0];
        done = cursor.getInt(5) == 1;
        due = cursor.getLong(6);
        recurring = !cursor.isNull(13) && !cursor.getString(13).isEmpty();
    }

    public long getId() {
        return id;
    }

    public long getDue() {
        return due;
    }
}
