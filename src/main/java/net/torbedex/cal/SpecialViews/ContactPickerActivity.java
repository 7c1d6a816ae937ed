/*
 * Screen that lists the device's email contacts, filtered by what the user types, and returns the
 * tapped one to the caller as a result. Typing in the fragment's text box stores the query in the
 * static currentQuery and calls loadContacts, which either asks for the contacts permission or
 * restarts loader 8. onCreateLoader builds the query from currentQuery, and onLoadFinished turns
 * the cursor into a ContactList that the adapter reads. When nothing matches but the query is a
 * valid email, the adapter shows a single add-by-email row instead. Tapping a row sets an OK
 * result with the row's Contact fields and finishes.
 */
package net.torbedex.cal.SpecialViews;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.R;
import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.Utils.ThemedActivity;

public class ContactPickerActivity extends ThemedActivity implements LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Column set for the email query; Contact.fromCursor reads rows in this shape when the adapter
     * falls back to the raw cursor.
     */
    private static final String[] PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Email._ID,
            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Email.PHOTO_ID,
    };

    private SimpleCursorAdapter adapter;
    /**
     * Static so the fragment's text watcher and the activity share one query; onCreate resets it
     * to empty for each new screen.
     */
    private static CharSequence currentQuery;
    private boolean showAddByEmail = false;
    private ContactList contacts = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(null);
        setContentView(R.layout.activity_contact_picker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        currentQuery = "";

        ContactFragment fragment;
        FragmentManager fm = getSupportFragmentManager();
        // A new fragment is added on a fresh start, or when none survived in the container after a
        // restore; otherwise the restored one is reused so two lists are not stacked.
        if (savedInstanceState == null || (fragment = (ContactFragment) fm.findFragmentById(R.id.container)) == null)
        {
            FragmentTransaction tx = fm.beginTransaction();
            fragment = new ContactFragment();
            tx.add(R.id.container, fragment).commit();
        }

        String[] from = { ContactsContract.CommonDataKinds.Email.DISPLAY_NAME };
        int[] to = {R.id.name};
        // Starts with no cursor; rows arrive through onLoadFinished.
        adapter = new ContactAdapter(this, R.layout.fragment_contact_picker_row, null, from, to);
        fragment.setListAdapter(adapter);

        // Contacts are only queried here if permissions were already requested elsewhere;
        // otherwise the list stays empty until typing triggers a load.
        if(CalActivity.permissionsRequested)
            loadContacts();
    }

    @Override
    protected void onDestroy()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        super.onDestroy();
        if (adapter != null)
        {
            // The adapter's cursor is only set on the fallback path of onLoadFinished, so it may
            // be null here.
            Cursor cursor = adapter.getCursor();
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // The canceled result is set after the back handling; any IllegalStateException from
            // it is swallowed.
            setResult(RESULT_CANCELED);
        }
        catch(IllegalStateException ex)
        {

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CursorLoader cursorLoader = null;
        if(CalActivity.permissionsRequested)
        {
            // Id 8 must match the id passed to restartLoader in loadContacts; any other id, or no
            // prior permission request, yields a null loader.
            if (id == 8)
            {
                Uri uri;
                // An empty query lists all email rows; otherwise the encoded query goes through
                // the filter URI, so "ann" matches contacts whose data contains it.
                if (currentQuery.length() == 0) {
                    uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
                } else {
                    uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                            Uri.encode(currentQuery.toString()));
                }
                cursorLoader = new CursorLoader(this, uri, PROJECTION, null, null, null);
            }
        }
        return cursorLoader;
    }

    /**
     * Called when the contacts cursor has been loaded.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if(data == null)
        {
            contacts = null;
        } else
        {
            // The add-by-email row replaces the list only when the search found nothing and the
            // typed text is a non-empty valid email.
            if(data.getCount() == 0 && ColorUtils.isValidEmail(currentQuery) && currentQuery.length() > 0)
            {
                showAddByEmail = true;
            }
            else
            {
                showAddByEmail = false;
            }
            try
            {
                // On success the adapter reads from contacts, not from a cursor, so only a change
                // notification is needed here.
                contacts = new ContactList().loadFrom(data);
                adapter.notifyDataSetChanged();
            } catch (Exception e)
            {
                contacts = null;    // fall back in case of exception
                // If building the list fails, contacts is cleared so getCount and getView fall
                // back to the raw cursor.
                adapter.swapCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Dropping the cursor makes getCount fall back to zero unless contacts or the add-by-email
        // row are in use.
        adapter.swapCursor(null);
    }

    void loadContacts()
    {
            // Without the permission, a request is issued and the add-by-email row is decided from
            // the query alone, since no search can run yet.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String [] { Manifest.permission.READ_CONTACTS}, 0);

                if(ColorUtils.isValidEmail(currentQuery) && currentQuery.length() > 0)
                {
                    showAddByEmail = true;
                }
                else
                {
                    showAddByEmail = false;
                }

                adapter.notifyDataSetChanged();

            } else {
                try {
                    // Restarting rather than initializing makes the loader rebuild its URI from
                    // the current query on every keystroke.
                    getLoaderManager().restartLoader(8, null, this);
                } catch(IllegalStateException e) {
                }
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first grant result is checked, matching the single permission requested in
        // loadContacts.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            loadContacts();

        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static class ContactFragment extends ListFragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_contact_picker, container, false);
            AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) rootView.findViewById(R.id.autocomplete);
            // Each text change feeds the shared query and triggers a new search, so results follow
            // the text as it is typed.
            autoCompleteTextView.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    currentQuery = s;
                    if(CalActivity.permissionsRequested)
                        ((ContactPickerActivity)getActivity()).loadContacts();
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            });
            return rootView;
        }
    }

    private class ContactAdapter extends SimpleCursorAdapter {
        final Context context;

        public ContactAdapter(Context context, int layout, Cursor c,
                                 String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // The add-by-email row overrides everything else, giving exactly one row.
            if(showAddByEmail)
                return 1;

            if(contacts != null)
                return contacts.size();

            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A holder is only filled in when a row is inflated; recycled rows reuse the one
            // stored in the view's tag.
            PersonViewHolder clickHolder = new PersonViewHolder();
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.fragment_contact_picker_row, parent, false);

                clickHolder.body= (RelativeLayout) convertView.findViewById(R.id.body);
                clickHolder.picture = (QuickContactBadge)convertView.findViewById(R.id.picture);
                clickHolder.name = (TextView)convertView.findViewById(R.id.name);
                clickHolder.type = (TextView)convertView.findViewById(R.id.type);
                clickHolder.email = (TextView)convertView.findViewById(R.id.email);

                final PersonViewHolder clickedHolder = clickHolder;
                // Set the click listener
                clickHolder.body.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                        // The listener is created once per inflated row but reads the Contact from
                        // the name view's tag, which each bind below replaces, so a recycled row
                        // returns its current contact.
                        Contact item = (Contact) clickedHolder.name.getTag();
                        if (item != null)
                        {
                            Intent result = new Intent();
                            // The caller receives the extras "name", "email" and "photoid" taken
                            // from sortKey, displayName and photoId.
                            result.putExtra("name", item.sortKey);
                            result.putExtra("email", item.displayName);
                            result.putExtra("photoid", item.photoId);
                            setResult(RESULT_OK, result);
                        }
                        finish();
                    }
                });

                convertView.setTag(clickHolder);
            }
            else {
                clickHolder = (PersonViewHolder) convertView.getTag();
            }

            // Set the text
            Contact item;
            if(showAddByEmail)
            {
                clickHolder.name.setText(getString(R.string.contacts_addbyemail));
                clickHolder.name.setTypeface(null, Typeface.BOLD);
                clickHolder.email.setText(currentQuery);
                clickHolder.picture.assignContactUri(null);
                clickHolder.picture.setImageToDefault();
                clickHolder.type.setText("");
                // The add-by-email row carries a Contact built from the query text so the click
                // handler can return it like any other row.
                clickHolder.name.setTag(new Contact(currentQuery.toString()));

            } else
            {
                if(contacts != null)
                    item = contacts.get(position);
                else
                {
                    // In fallback mode each bind seeks the cursor to the row; a failed seek means
                    // the count and cursor disagree, which is raised as an error.
                    if (!getCursor().moveToPosition(position))
                    {
                        throw new IllegalStateException("couldn't move cursor to position " + position);
                    }

                    item = Contact.fromCursor(getCursor());
                }

                clickHolder.name.setText(item.sortKey);
                clickHolder.name.setTypeface(null, Typeface.NORMAL);
                clickHolder.email.setText(item.displayName);
                clickHolder.picture.assignContactFromEmail(item.displayName, true);
                // A negative photoId means no photo, so the default badge image is used instead of
                // loading a bitmap.
                if(item.photoId < 0)
                    clickHolder.picture.setImageToDefault();
                else
                {
                    Bitmap bitmap = ColorUtils.getContactPhoto(item.photoId, context);
                    clickHolder.picture.setImageBitmap(bitmap);
                }
                String type;
                // The label comes from contactId compared against the email TYPE constants; any
                // other value shows the "other" label.
                switch (item.contactId)
                {
                    case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                        type = getString(R.string.contacts_type_home);
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                        type = getString(R.string.contacts_type_work);
                        break;
                    case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                        type = getString(R.string.contacts_type_mobile);
                        break;
                    default:
                        type = getString(R.string.contacts_type_other);
                        break;
                }
                clickHolder.type.setText(type);
                clickHolder.name.setTag(item);
            }

            return convertView;
        }

        private class PersonViewHolder
        {
            public RelativeLayout body;
            public QuickContactBadge picture;
            public TextView name;
            public TextView type;
            public TextView email;
        }
    }


}
