/*
 * Holds one contact row from a cursor, using columns 1 (sort key), 2 (display name), 3 (contact
 * id) and 4 (checked for a photo). fromCursorUnique filters out display names already seen,
 * ignoring case, through a caller-owned set.
 */
package net.torbedex.cal.SpecialViews;

import android.database.Cursor;

import java.util.HashSet;

class Contact {
    int photoId;
    int contactId;
    String displayName;
    String sortKey;

    public Contact() {
    }

    public Contact(String displayName) {
        this.displayName = displayName;
        this.sortKey = displayName;
        // -1 marks "no photo", matching fromCursor's null case.
        this.photoId = -1;
        this.contactId = 3;
    }

    static Contact fromCursorUnique(Cursor cursor, HashSet<String> uniqueSet) {
        String dispName = cursor.getString(2).toLowerCase();
        // HashSet.add returns false for a lowercased name already present, and then null is
        // returned.
        if (uniqueSet.add(dispName)) {
            //you can only add unique elements
            return Contact.fromCursor(cursor);
        }
        return null;
    }

    static Contact fromCursor(Cursor cursor) {
        Contact contact = new Contact();

        contact.displayName = cursor.getString(2);
        contact.sortKey = cursor.getString(1);
        if (!cursor.isNull(4)) {
            contact.photoId = cursor.getInt(cursor.getColumnIndex("photo_id"));
        } else {
            contact.photoId = -1;
        }
        contact.contactId = cursor.getInt(3);

        return contact;
    }
}
