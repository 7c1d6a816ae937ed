package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the companion tasks app's provider (authority net.torbedex.tasks.tasks.provider):
 * its tasks in SQLite with the columns the calendar reads and writes; "instances" lists the same
 * rows, as the app shows each task once.
 */
public class TasksProvider extends ContentProvider {
    public static final String AUTHORITY = "net.torbedex.tasks.tasks.provider";
    private static final int TASKS = 1, TASK_ID = 2, INSTANCES = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "tasks", TASKS);
        MATCHER.addURI(AUTHORITY, "tasks/#", TASK_ID);
        MATCHER.addURI(AUTHORITY, "instances", INSTANCES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The tasks live in an in-memory database, so they go with this provider's process, where
        // the tasks app keeps them on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_id INTEGER, title TEXT, notes TEXT,"
                + " list_color_idx INTEGER, status INTEGER DEFAULT 0, due INTEGER, timed INTEGER DEFAULT 0,"
                + " completed INTEGER, parent INTEGER, position TEXT, syncid TEXT, priority INTEGER DEFAULT 0, rrule TEXT,"
                + " minutes INTEGER DEFAULT -1, method INTEGER DEFAULT -1, attachments TEXT, subtasks INTEGER DEFAULT 0,"
                + " sync_data0 TEXT, sync_data1 TEXT, sync_data8 TEXT, sync_data9 TEXT)");
        return true;
    }

    private static String select(Uri uri, String selection) {
        if (MATCHER.match(uri) == TASK_ID) return CalendarProvider.withId(selection);
        if (MATCHER.match(uri) == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return selection;
    }

    private static String[] select(Uri uri, String[] selectionArgs) {
        return MATCHER.match(uri) == TASK_ID ? CalendarProvider.withArgs(selectionArgs, ContentUris.parseId(uri)) : selectionArgs;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = db.query("tasks", projection, select(uri, selection), select(uri, selectionArgs), null, null, sortOrder);
        c.getCount();
        c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + AUTHORITY));
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Every list of the tasks app has a colour index (1..24) that its tasks carry: here list n has
        // colour n, counted round the 24.
        if (!values.containsKey("list_color_idx")) values.put("list_color_idx", 1 + (values.getAsInteger("list_id") - 1) % 24);
        long id = db.insert("tasks", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/tasks"), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("tasks", values, select(uri, selection), select(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("tasks", select(uri, selection), select(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
