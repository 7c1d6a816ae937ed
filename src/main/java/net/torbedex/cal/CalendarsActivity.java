/*
 * Loads the user's calendars with CalendarInfo.loadCalendars and lists each as owner account and
 * display name. A tap opens NameColorEditFragment for that calendar; its onSave callback writes
 * the new name and colour key to the calendar provider, sets RESULT_OK and rebuilds the list. The
 * static helpers map an account type to an icon, to whether that icon is tinted, and to a default
 * colour; the agenda rows use the first two.
 */
package net.torbedex.cal;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.torbedex.cal.SpecialViews.CategoryPickerDialog;
import net.torbedex.cal.Utils.ThemedActivity;

import java.util.ArrayList;

/**
 * Lists the calendars by account; a tap renames and recolours one. Also maps an account type
 * (a calendar's origin) to its icon and default colour.
 */
public class CalendarsActivity extends ThemedActivity implements NameColorEditFragment.OnSaveListener {
    /**
     * Its order matches the rows built in load, so a clicked position indexes straight into it.
     */
    private final ArrayList<CalendarInfo> calendars = new ArrayList<>();

    /** The icon of an account type: a logo, or a plain patch that takes the calendar's colour. */
    public static int getOriginIcon(String accountType) {
        // equals is called on the constants, so a null account type needs no check and falls
        // through to the plain patch.
        if ("com.google".equals(accountType)) return R.drawable.google_logo;
        if ("com.android.exchange".equals(accountType) || "com.google.android.gm.exchange".equals(accountType))
            return R.drawable.ic_exchange_logo;
        if (CalendarContract.ACCOUNT_TYPE_LOCAL.equals(accountType)) return R.drawable.ic_action_phone;
        return R.drawable.calendar_patch;
    }

    public static boolean isOriginTintable(String accountType) {
        // Tintable means no logo: only the plain patch takes the calendar's colour.
        return getOriginIcon(accountType) == R.drawable.calendar_patch;
    }

    public static int getDefaultColor(String accountType) {
        // Values are opaque ARGB; null and any unlisted type share one default.
        if (accountType == null) return 0xFF9E9E9E;
        switch (accountType) {
            case "com.google": return 0xFF4285F4;
            case "net.torbedex.cal.facebook": return 0xFF3B5998;
            case "net.torbedex.cal.evernote": return 0xFF2DBE60;
            case "net.torbedex.cal.eventbrite": return 0xFFF05537;
            case "net.torbedex.cal.meetup": return 0xFFE0393E;
            case "net.torbedex.cal.trello": return 0xFF0079BF;
            default: return 0xFF9E9E9E;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendars);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListView list = (ListView) findViewById(R.id.cal_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CalendarInfo c = calendars.get(position);
                // The calendar id is narrowed to int for the dialog, and the activity is passed
                // both as context and as the OnSaveListener.
                NameColorEditFragment.newInstance(CalendarsActivity.this, (int) c.calendarId, c.displayName, c.ownerAccount,
                        getDefaultColor(c.accountName), c.color, c.colorIndex, CalendarsActivity.this).show(getSupportFragmentManager(), "edit");
            }
        });
        load();
    }

    private void load() {
        ArrayList<CalendarInfo> all = new ArrayList<>();
        CalendarInfo.loadCalendars(this, calendars, all);
        ArrayList<String> rows = new ArrayList<>();
        // Each row reads owner, an em dash, then the calendar's display name.
        for (CalendarInfo c : calendars)
            rows.add(c.ownerAccount + " \u2014 " + c.displayName);
        ((ListView) findViewById(R.id.cal_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onSave(NameColorEditFragment dlg, int id, String name, int colorIndex) {
        // Nothing is written when the name comes back null.
        if (name != null) save(id, name, colorIndex);
    }

    private void save(long calendarId, String name, int colorIndex) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        // The key is always stored as the index text, the colour only for a positive index: index
        // 3 stores key "3" and colorsById[3][0].
        values.put(Calendars.CALENDAR_COLOR_KEY, String.valueOf(colorIndex));
        if (colorIndex > 0) values.put(Calendars.CALENDAR_COLOR, CategoryPickerDialog.colorsById[colorIndex][0]);
        getContentResolver().update(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId), values, null, null);
        // RESULT_OK tells the caller calendars changed; load then rereads them so the new name
        // shows.
        setResult(RESULT_OK);
        load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
