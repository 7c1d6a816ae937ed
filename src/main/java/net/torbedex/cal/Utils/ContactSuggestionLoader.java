/*
 * Searches contacts whose display name contains the query and turns their postal, phone and email
 * rows into ContactItem suggestions. search stores the query and callback and restarts the loader,
 * onCreateLoader builds the cursor from that query, and deliverContacts walks the name-sorted
 * rows, starting a new item whenever the name changes. A contact with several addresses yields one
 * item per address, and phone and email text is kept the same across those items. The callback
 * fires only when the cursor has at least one row.
 */
package net.torbedex.cal.Utils;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.R;

public class ContactSuggestionLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Column 1 is the generic data1 column, which holds the number, formatted address or email
     * address depending on the row's mimetype.
     */
    private static final String[] PROJECTION = new String[] {
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL };

    public interface ContactsResultsCallback {
        /**
         * @param items one entry per contact address, carrying the contact's phones and e-mails.
         */
        void onResults(ContactItem[] items);
    }

    private String query;
    private final Activity activity;
    /**
     * Positions in PROJECTION; they must change with it.
     */
    private final int nameColumn = 0;
    private final int dataColumn = 1;
    private final int mimeColumn = 2;
    private final int typeColumn = 3;
    private final int labelColumn = 4;
    private ContactsResultsCallback callback;

    public ContactSuggestionLoader(Activity activity) {
        this.activity = activity;
    }

    public void search(String query, ContactsResultsCallback callback) {
        // Short queries or a finishing activity leave the previous query and callback untouched.
        if (activity.isFinishing() || query.length() < 3)
            return;

        this.query = query;
        this.callback = callback;

        if (CalActivity.permissionsRequested)
            restartContactsLoader();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        deliverContacts(loader, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if(id == 128) {
            // The %query% pattern is bound once as ?1 and reused by all three clauses, so every
            // row matches on display name; sorting by display name keeps each contact's rows
            // adjacent for deliverContacts.
            String filter="%"+query+"%";
            loader = new CursorLoader(activity
                    , ContactsContract.Data.CONTENT_URI
                    , PROJECTION
                    , "(mimetype=" + DatabaseUtils.sqlEscapeString(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE) + " AND " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?1) OR (mimetype=" + DatabaseUtils.sqlEscapeString(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) + " AND " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?1) OR (mimetype=" + DatabaseUtils.sqlEscapeString(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) + " AND " + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?1)"
                    , new String[]{filter}
                    , ContactsContract.Data.DISPLAY_NAME);
        }
        return loader;
    }

    public void deliverContacts(Loader<Cursor> loader, Cursor cursor) {
        final String mimeTypePhone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        final String mimeTypeAddress = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
        final String mimeTypeEmail = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        // A null or empty cursor returns without calling the callback.
        if(cursor != null && cursor.moveToFirst() ){
            ArrayList<ContactItem> results = new ArrayList<>(cursor.getCount());
            String lastDisplayName = null;
            ContactItem currentItem = null;
            // Number of items made for the current name, one per address; the newest of them is
            // currentItem.
            int currentItemAddStreak = 0;
            do {
                // Rows are grouped by display name alone; TextUtils.equals also treats two null
                // names as equal.
                if(!TextUtils.equals(cursor.getString(nameColumn), lastDisplayName)) {
                    lastDisplayName = cursor.getString(nameColumn);
                    currentItem = new ContactItem(R.drawable.ic_person_white, lastDisplayName);
                    results.add(currentItem);
                    currentItemAddStreak = 1;
                }
                final String currentMime = cursor.getString(mimeColumn);
                switch (currentMime) {
                    case mimeTypeAddress:
                        if(currentItem.getAddress() == null) {
                            currentItem.setAddress(cursor.getString(dataColumn));
                        }
                        else {
                            // Each further address of the same contact gets its own item, with
                            // the phones and emails read so far
                            currentItemAddStreak++;
                            ContactItem previous = currentItem;
                            currentItem = new ContactItem(R.drawable.ic_person_white, lastDisplayName);
                            currentItem.setPhone(previous.getPhone());
                            currentItem.setEmail(previous.getEmail());
                            results.add(currentItem);
                            currentItem.setAddress(cursor.getString(dataColumn));
                        }
                        break;
                    case mimeTypePhone:
                        if(currentItem.getPhone() == null) {
                            // Each line is a phone glyph, the type label built from TYPE and
                            // LABEL, then the number; later numbers follow after a newline.
                            currentItem.setPhone("\u260E " + ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), cursor.getInt(typeColumn), cursor.getString(labelColumn)) + ": " + cursor.getString(dataColumn));
                        }
                        else {
                            currentItem.setPhone(currentItem.getPhone() + "\n" + "\u260E " + ContactsContract.CommonDataKinds.Phone.getTypeLabel(activity.getResources(), cursor.getInt(typeColumn), cursor.getString(labelColumn)) + ": " + cursor.getString(dataColumn));
                        }
                        // Copies the phone text back to the earlier items of this streak, which
                        // are the last entries in results. Example: rows address1, address2, phone
                        // give items A1 and A2 (streak 2); the phone lands on A2, and index size-2
                        // passes it to A1.
                        for(int ixStreak = 1; ixStreak<currentItemAddStreak; ixStreak++) {
                            results.get(results.size()-ixStreak-1).setPhone(currentItem.getPhone());
                        }
                        break;
                    case mimeTypeEmail:
                        if(currentItem.getEmail() == null)
                            currentItem.setEmail("\u2709 " + cursor.getString(dataColumn));
                        else
                            currentItem.setEmail(currentItem.getEmail() + "\n" + "\u2709 " + cursor.getString(dataColumn));
                        // Same back-fill as for phones, so every address item of a contact ends
                        // with the full email text.
                        for(int ixStreak = 1; ixStreak<currentItemAddStreak; ixStreak++) {
                            results.get(results.size()-ixStreak-1).setEmail(currentItem.getEmail());
                        }
                        break;
                }
            } while (cursor.moveToNext());

            // Contacts with no address row still appear, with a null address.
            callback.onResults(results.toArray(new ContactItem[results.size()]));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Id 128 is the one onCreateLoader answers; without READ_CONTACTS, or on an
     * IllegalStateException, nothing is queried and no results come.
     */
    void restartContactsLoader() {
        if (ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED)
            try {
                activity.getLoaderManager().restartLoader(128, null, this);
            } catch(IllegalStateException ise) { }

    }

}
