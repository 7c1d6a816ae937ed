/*
 * Searches the device calendar for event instances whose title, location or description contains
 * the query from the launching intent, and lists them in a ResultsFragment through an
 * AgendaAdapter. onCreate sets up the fragment and adapter, then loadEvents restarts loader 5.
 * onCreateLoader builds the instance query, and onLoadFinished swaps the result cursor into the
 * adapter and hides the progress image. The fragment mirrors the top row's date in the toolbar,
 * opens the editor on tap and reloads after a successful edit. The menu scrolls the list to today
 * or to a picked date through scrollToTime.
 */
package net.torbedex.cal;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SearchEvent;

import net.torbedex.cal.Utils.ThemedActivity;
import net.torbedex.cal.betterpickers.calendardatepicker.CalendarDatePickerDialog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class SearchActivity extends ThemedActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * List of search hits. Each row view carries a ViewHolder tag whose event the scroll and click
     * handlers read, so rows must come from an adapter that sets that tag.
     */
    public static class ResultsFragment extends ListFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_agenda, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Shows the date of the top visible row as the toolbar subtitle while scrolling.
            // onPause clears this listener again.
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // With no rows visible there is no child 0 to read, so the subtitle is left
                    // unchanged.
                    if (visibleItemCount > 0) {
                        ViewHolder holder =
                                (ViewHolder) view.getChildAt(0).getTag();
                        DateTime dt;
                        // All-day starts are kept at UTC midnight and used as they are. Timed
                        // starts are moved into the app time zone and then relabeled as UTC with
                        // the same wall fields, so formatting with FORMAT_UTC shows the local day.
                        // For example, an event at 00:30 local time in a UTC+2 zone is 22:30 UTC
                        // of the previous day, yet it formats as the local day.
                        if (holder.event.allDay) {
                            dt = new DateTime(holder.event.start, DateTimeZone.UTC);
                        } else {
                            dt = new DateTime(holder.event.start,
                                    DateTimeZone.forTimeZone(CalActivity.timeZone))
                                    .withZoneRetainFields(DateTimeZone.UTC);
                        }
                        String dateStr = DateUtils.formatDateTime(getContext(),
                                dt.getMillis(),
                                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_UTC | DateUtils.FORMAT_ABBREV_MONTH);

                        ActionBar actionBar = ((SearchActivity) getActivity()).getSupportActionBar();
                        // The title is rewritten on every scroll together with the subtitle, using
                        // the activity's current query.
                        actionBar.setTitle(getResources().getString(R.string.search_title)
                                + ((SearchActivity) getActivity()).searchQuery);
                        actionBar.setSubtitle(dateStr);
                    }
                }
            });
        }

        @Override
        public void onPause() {
            getListView().setOnScrollListener(null);
            super.onPause();
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            ViewHolder holder = (ViewHolder) v.getTag();

            Intent intent = new Intent(getActivity(), EventEditActivity.class);
            // Passes the tapped instance's event id and its start millis as extras. Request code 3
            // is matched in onActivityResult below.
            intent.putExtra("id", holder.event.id);
            intent.putExtra("dfrom", holder.event.start.getMillis());
            intent.putExtra("mode", 0);
            startActivityForResult(intent, 3);
            getActivity().overridePendingTransition(R.anim.slide_down, R.anim.fade_out);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Reloads only when the editor returned RESULT_OK for request 3 and permissions have
            // already been requested. Any other result goes to the superclass.
            if (requestCode == 3 && resultCode == Activity.RESULT_OK && CalActivity.permissionsRequested) {
                ((SearchActivity)getActivity()).loadEvents();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    /**
     * Built in each onCreate with no cursor. The loader callbacks replace its cursor, and
     * onDestroy closes it.
     */
    private AgendaAdapter adapter;
    /**
     * Either a new fragment or the one restored into R.id.container after recreation.
     */
    private ResultsFragment resultsFragment;
    private ImageView progressBar;
    /**
     * Set to empty when the intent has no query, so it is never null after onCreate. An empty
     * query makes every LIKE pattern '%%', which matches any non-null value.
     */
    private String searchQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda);
        progressBar = (ImageView) findViewById(R.id.progress_bar);

        Intent intent = getIntent();
        // Static settings are loaded here when still unset, because scrollToTime, the date picker
        // and the scroll listener all read CalActivity.timeZone.
        if (CalActivity.timeZone == null) {
            CalActivity.loadSettingsAndSync(this, getContentResolver());
        }
        searchQuery = intent.getStringExtra("query");
        if (searchQuery == null) {
            searchQuery = "";
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // On a fresh start, or when no fragment was restored, a new fragment is added and the
        // search is logged. After recreation the restored fragment is reused, so the search is
        // logged once per fresh start.
        if (savedInstanceState == null || (resultsFragment = (ResultsFragment)fragmentManager.findFragmentById(R.id.container)) == null) {
            resultsFragment = new ResultsFragment();
            fragmentManager.beginTransaction().add(R.id.container, resultsFragment).commit();
            Answers.getInstance().logSearch(new SearchEvent()
                    .putQuery(searchQuery));
        }

        // Only the title column is bound to R.id.title.
        String[] from = new String[] { "title" };
        int[] to = new int[] { R.id.title };
        // Starts with no cursor. onLoadFinished swaps in the query result.
        adapter = new AgendaAdapter(
                this,
                R.layout.fragment_agenda_row,
                null,
                from,
                to);
        resultsFragment.setListAdapter(adapter);
        // Without a prior permission request the loader is not started here, and the list stays
        // empty.
        if (CalActivity.permissionsRequested) {
            loadEvents();
        }
        setTitle(getResources().getString(R.string.search_title) + searchQuery);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Release resources
        if (adapter != null) {
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_agenda, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    // Up navigates like back, with the same fade animation.
                    super.onBackPressed();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } catch (IllegalStateException e) {
                    // Don't attempt to complete if save has been called.
                }
                break;

            case R.id.action_today:

                // The target is local midnight of today in the app time zone, in millis.
                scrollToTime(new DateTime(DateTimeZone.forTimeZone(CalActivity.timeZone))
                                .withTime(0, 0, 0, 0).getMillis());
                break;

            case R.id.action_goto:
                showDatePicker();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (IllegalStateException e) {
            // Don't attempt to complete if save has been called.
        }
    }

    /**
     * Selects the first row whose begin time is at or after time, searching from wherever the
     * cursor currently sits. If the current row starts after time it walks backwards; otherwise it
     * walks forwards. It falls back to row 0 or to the last row when no row meets the condition.
     */
    private void scrollToTime(long time) {
        if (adapter == null) {
            return;
        }
        Cursor cursor = adapter.getCursor();
        if (cursor == null || cursor.getCount() <= 0) {
            return;
        }
        // The cursor may sit outside its rows, so it is moved onto the nearest row before columns
        // are read.
        if (cursor.isAfterLast()) {
            cursor.moveToLast();
        } else if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }
        // Column 6 holds the all-day flag, column 9 the begin time
        boolean allDay = cursor.getInt(6) == 1;
        long begin = cursor.getLong(9);
        // All-day begin times are UTC midnight, and subtracting the app zone offset turns them
        // into local midnight. For example, with an offset of +2 h (7,200,000 ms), a UTC-midnight
        // begin becomes 22:00 UTC the day before, which is 00:00 local.
        if (allDay) {
            begin = begin - CalActivity.timeZone.getOffset(begin);
        }
        // The current row is after the target, so the loop steps back until a row starts before it
        // and then selects the row just after that one.
        if (begin > time) {
            while (adapter.getCursor().moveToPrevious()) {
                allDay = cursor.getInt(6) == 1;
                begin = cursor.getLong(9);
                if (allDay) {
                    begin = begin - CalActivity.timeZone.getOffset(begin);
                }
                if (begin < time) {
                    resultsFragment.setSelection(cursor.getPosition() + 1);
                    return;
                }
                // Reaching row 0 with every row at or after time selects the first row.
                if (cursor.getPosition() == 0) {
                    resultsFragment.setSelection(0);
                    return;
                }
            }
        } else {
            // In the forward walk, begin still holds the previous row's value when it is checked,
            // so on a match the selected index is one less than the cursor position. Example: rows
            // start at 8:00, 9:00 and 10:00 and time is 9:00. The check fails on reaching row 1
            // (8:00 from row 0), then succeeds on reaching row 2 (9:00 from row 1), and row 1 is
            // selected.
            while (cursor.moveToNext()) {
                if (begin >= time) {
                    resultsFragment.setSelection(Math.max(cursor.getPosition() - 1, 0));
                    break;
                }
                allDay = cursor.getInt(6) == 1;
                begin = cursor.getLong(9);
                if (allDay) {
                    begin = begin - CalActivity.timeZone.getOffset(begin);
                }
            }
            // The loop ran off the end without selecting anything, so the last row is selected.
            // This also covers a last row that starts at or after time, because its begin is read
            // but never checked.
            if (cursor.isAfterLast()) {
                cursor.moveToPrevious();
                resultsFragment.setSelection(cursor.getPosition());
            }
        }
    }

    private void showDatePicker() {
        // The picker is offered only when there are results to scroll through.
        if (adapter != null && adapter.getCursor() != null && adapter.getCursor().getCount() > 0) {
            LocalDate today = new LocalDate();
            CalendarDatePickerDialog datePicker = CalendarDatePickerDialog.newInstance(new CalendarDatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                    // The picker's month is zero-based, hence +1 here and -1 for the initial month
                    // below. The picked day becomes its midnight in the app time zone.
                    DateTime dt = new DateTime(year, monthOfYear+1, dayOfMonth, 0, 0, DateTimeZone.forTimeZone(CalActivity.timeZone));
                    scrollToTime(dt.getMillis());
                }
            }, today.getYear(), today.getMonthOfYear() - 1, today.getDayOfMonth());
            datePicker.show(getSupportFragmentManager(), "goto");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        // Only loader id 5, the one loadEvents restarts, builds a query. Other ids get null.
        if (id == 5) {
            // Doubles each single quote so the text stays inside the quoted LIKE literals. The
            // match runs over title, eventLocation and description, and only on visible, synced
            // calendars.
            String safeQuery = searchQuery.replace("'", "''");
            String query = "(visible=1 AND sync_events=1) AND ((title LIKE '%" + safeQuery + "%')" +
                    " OR (eventLocation LIKE '%" + safeQuery + "%')" +
                    " OR (description LIKE '%" + safeQuery + "%'))";
            // Instances by day take a start and an end Julian day as path segments. Here the range
            // runs from day 0 to CalActivity.maxJulianDay, and results are ordered by start day,
            // then by begin time.
            Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
            ContentUris.appendId(builder, 0L);
            ContentUris.appendId(builder, CalActivity.maxJulianDay);
            loader =
                    new CursorLoader(this, builder.build(), CalActivity.eventProjection, query, null,
                            "startDay,begin ASC");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Ends the busy state that loadEvents started.
        adapter.swapCursor(data);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor once the loader's data is no longer valid.
        adapter.swapCursor(null);
    }

    void loadEvents() {
        // Runs only when WRITE_CALENDAR is granted. Otherwise nothing is queried and the progress
        // image is not shown.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CALENDAR)
        == PackageManager.PERMISSION_GRANTED) {
            progressBar.setVisibility(View.VISIBLE);
            try {
                // restartLoader discards any earlier result for id 5 and queries again with the
                // current searchQuery.
                getLoaderManager().restartLoader(5, null, this);
            } catch (IllegalStateException e) {
                // Loader could not be restarted in the current state.
            }
        }
    }
}
