/*
 * Queries calendar instances from the day in the "curr" extra up to CalActivity.maxJulianDay and
 * hands the cursor to BufferedAgendaAdapter, which lists them by day. Shared settings are loaded
 * first when CalActivity has not yet set its time zone, since rows format times in it. On finish,
 * the day of the event bound to the top visible row becomes CalActivity.currentDate and RESULT_OK
 * is returned; onDestroy closes the cursor the adapter holds.
 */
package net.torbedex.cal;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import net.torbedex.cal.Utils.ThemedActivity;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

/**
 * The events from the date in extra "curr" on, one row per event and day under day headers. On
 * leaving, CalActivity.currentDate moves to the day at the top of the list.
 */
public class AgendaActivity extends ThemedActivity {
    private BufferedAgendaAdapter adapter;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (CalActivity.timeZone == null)
            CalActivity.loadSettingsAndSync(this, getContentResolver());

        // With no extra the list starts at the current time; the millis become a Julian day number
        // for the URI.
        long from = getIntent().getLongExtra("curr", System.currentTimeMillis());
        Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(builder, DateTimeUtils.toJulianDayNumber(from));
        ContentUris.appendId(builder, CalActivity.maxJulianDay);
        Cursor cursor = null;
        try {
            // Only visible calendars are kept; ordering by startDay then begin puts rows in day
            // order, which the adapter's day headers depend on.
            cursor = getContentResolver().query(builder.build(), CalActivity.eventProjection,
                    "visible=1", null, "startDay,begin ASC");
        } catch (SecurityException e) {
            // Without calendar permission the list stays empty.
        }
        adapter = new BufferedAgendaAdapter(this, null, new String[]{"title"}, new int[]{R.id.title}, 0);
        adapter.swapCursor(cursor);
        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(adapter);
    }

    @Override
    public void finish() {
        View top = list.getChildAt(0);
        // Only fully bound rows carry a tag, and currentDate is left alone when CalActivity has
        // none.
        if (top != null && top.getTag() != null && CalActivity.currentDate != null) {
            long julianDay = ((ViewHolder) top.getTag()).event.julianDay;
            // A Julian day number minus 0.5 is midnight UTC at the start of that day, so day N
            // becomes 00:00 UTC of that date rather than noon.
            CalActivity.currentDate = new MutableDateTime(DateTimeUtils.fromJulianDay(julianDay - 0.5), DateTimeZone.UTC);
        }
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        adapter.closeCursor();
        super.onDestroy();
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
