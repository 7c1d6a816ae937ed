package net.torbedex.cal.SpecialViews;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Contacts with unique lowercase display names. seenNames lives as long as the list, so a later
 * loadFrom also skips names seen in earlier cursors.
 */
class ContactList extends ArrayList<Contact> {
    HashSet<String> seenNames;

    public ContactList() {
        this.seenNames = new HashSet<String>();
    }

    ContactList loadFrom(Cursor cursor) {
        // An empty cursor leaves the list unchanged. The list itself is returned either way.
        if (cursor.moveToFirst()) {
            do {
                Contact contact = Contact.fromCursorUnique(cursor, seenNames);
                //fromCursorUnique returns null for a name already seen,
                //so we only add contacts that are unique to our list.
                if (contact != null) {
                    add(contact);
                }
            } while (cursor.moveToNext());
        }
        return this;
    }
}
