package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: one SQLite table of data rows (a contact's name, emails, phones and postal addresses by
 * mimetype), read through Data, the emails and their filter URI.
 */
public class ContactsProvider extends ContentProvider {
    private static final int DATA = 1, DATA_ID = 2, EMAILS = 3, EMAILS_FILTER = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails/filter/*", EMAILS_FILTER);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
                + " display_name TEXT, photo_id INTEGER, data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT, data15 BLOB)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where;
        Object[] args;
        String email = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, filter = "%" + uri.getLastPathSegment() + "%";
        switch (MATCHER.match(uri)) {
            case DATA: where = null; args = new Object[0]; break;
            case DATA_ID: where = "_id=?"; args = new Object[]{ContentUris.parseId(uri)}; break;
            case EMAILS: where = "mimetype=?"; args = new Object[]{email}; break;
            case EMAILS_FILTER:
                where = "mimetype=? AND (display_name LIKE ? OR data1 LIKE ?)";
                args = new Object[]{email, filter, filter};
                break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (!TextUtils.isEmpty(selection)) where = where == null ? selection : where + " AND (" + selection + ")";
        Cursor c = db.query("data", projection, where, CalendarProvider.withArgs(selectionArgs, args), null, null, sortOrder);
        c.getCount();
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, values));
    }

    /**
     * Nothing is changed and 0 is returned, unlike Android's contacts provider, which updates the
     * matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Nothing is removed and 0 is returned, unlike Android's contacts provider, which deletes the
     * matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
