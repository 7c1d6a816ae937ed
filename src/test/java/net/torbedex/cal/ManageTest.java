/*
 * Covers the agenda list, search, the calendars screen and colour categories, reusing
 * MainScreenTest's helpers for launching, settling and drawer clicks. Each test seeds the device
 * and drives the screens by clicks or by built intents. It then checks either the row texts that
 * rows builds through Start.texts or the rows written to the calendar provider. close passes
 * teardown to MainScreenTest, whose static running field holds only the main screen; activities
 * built here directly are not tracked there.
 */
package net.torbedex.cal;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.torbedex.cal.SpecialViews.EditColorCategories;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import host.Seed;
import host.Start;

import static net.torbedex.cal.MainScreenTest.clickDrawerRow;
import static net.torbedex.cal.MainScreenTest.drawer;
import static net.torbedex.cal.MainScreenTest.launch;
import static net.torbedex.cal.MainScreenTest.next;
import static net.torbedex.cal.MainScreenTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The agenda screen, search, calendar management and colour categories. */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {
    private Application app;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Seed.device(app, false);
    }

    @After
    public void close() {
        // A fresh instance is enough, because the controller it stops lives in a static field.
        new MainScreenTest().close();
    }

    /**
     * Works the same way as MainScreenTest.drawer, but for any ListView. Every row is built by the
     * adapter with no view to reuse.
     */
    static String rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            sb.append(Start.texts(adapter.getView(i, null, list)));
        return sb.toString();
    }

    @Test
    public void agendaListsEventsFromTodayAndOpensOne() {
        // The user declined the Conference: each of its days is struck through.
        ContentValues declined = new ContentValues();
        declined.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
        // Marks the seeded event at index 2 as declined through the provider before launch, so the
        // agenda loads with that status already set.
        app.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Seed.eventIds.get(2)), declined, null, null);
        CalActivity a = launch(app);
        clickDrawerRow(a, "Agenda");
        AgendaActivity agenda = next(a, AgendaActivity.class);
        ListView list = (ListView) agenda.findViewById(R.id.list);
        String shown = rows(list);
        // A row for each day of the three-day Conference, and the events after it down to the last row.
        String[] order = {"Team meeting", "Dentist", "Conference", "Conference", "Yoga", "Conference", "Bank holiday", "Yoga", "Yoga", "Yoga"};
        int at = 0;
        for (String title : order) {
            // The search starts after the previous match, so each title must appear after the one
            // before it.
            at = shown.indexOf("[" + title + "]", at);
            assertTrue(title + " in order in " + shown, at >= 0);
            // Moving past the found position keeps a repeated title from matching the same
            // occurrence twice.
            at++;
        }
        // Each row of the repeating Yoga has an id of its own.
        java.util.Set<Long> yoga = new java.util.HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Start.texts(row).contains("[Yoga]")) yoga.add(list.getAdapter().getItemId(i));
            if (Start.texts(row).contains("[Conference]"))
                assertTrue((((TextView) row.findViewById(R.id.title)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        }
        assertEquals(4, yoga.size());
        View first = list.getAdapter().getView(0, null, list);
        // Clicking the first row's title asks for the editor on the first seeded event, with mode
        // 0.
        first.findViewById(R.id.title).performClick();
        Intent editor = Shadows.shadowOf(agenda).getNextStartedActivity();
        assertEquals(EventEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals((long) Seed.eventIds.get(0), editor.getLongExtra("id", -1));
        assertEquals(0, editor.getIntExtra("mode", -1));
    }

    private SearchActivity search(String query) {
        // The toolbar's SearchView hands the query to the default searchable activity.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(app, SearchActivity.class).putExtra(SearchManager.QUERY, query);
        // The activity is built directly with the search intent, so no main screen needs to be on
        // top of it.
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        settle();
        return s;
    }

    @Test
    public void searchListsOnlyMatchesOrTheEmptyState() {
        launch(app);
        SearchActivity found = search("dentist");
        ListView list = (ListView) found.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(rows(list).contains("[Dentist]"));
        for (String nothing : new String[]{"zebra", ""}) {
            SearchActivity none = search(nothing);
            ListView empty = (ListView) none.findViewById(android.R.id.list);
            if (nothing.isEmpty()) {
                // An empty query matches every event with a title, location or description.
                assertEquals(Seed.eventIds.size(), countTitles(rows(empty)));
            } else {
                assertEquals(0, empty.getAdapter().getCount());
                // With no match, the list's empty view becomes visible.
                assertEquals(View.VISIBLE, none.findViewById(android.R.id.empty).getVisibility());
            }
        }
    }

    /**
     * Each known title counts at most once, however many rows carry it; repeated Yoga rows count
     * as one.
     */
    private static int countTitles(String rows) {
        int n = 0;
        for (String t : new String[]{"[Team meeting]", "[Dentist]", "[Conference]", "[Yoga]", "[Bank holiday]"})
            if (rows.contains(t)) n++;
        return n;
    }

    private static void clickPreference(SettingsActivity s, String key) {
        PreferenceScreen screen = SettingsTest.screen(s);
        // The preference is clicked on the screen from SettingsTest.screen, the way a tap on the
        // settings list would click it.
        screen.findPreference(key).performClick(screen);
        settle();
    }

    @Test
    public void manageCalendarsRenamesAndRecolours() {
        CalActivity a = launch(app);
        clickDrawerRow(a, "Settings");
        SettingsActivity settings = next(a, SettingsActivity.class);
        // Preference "t" starts CalendarsActivity. Its controller is kept so the test can recreate
        // the screen later.
        clickPreference(settings, "t");
        org.robolectric.android.controller.ActivityController<CalendarsActivity> screen = Robolectric.buildActivity(CalendarsActivity.class,
                Shadows.shadowOf(settings).getNextStartedActivity()).setup();
        CalendarsActivity calendars = screen.get();
        ListView list = (ListView) calendars.findViewById(R.id.cal_list);
        String shown = rows(list);
        assertTrue(shown, shown.contains("[Work \u2014 me@example.com]") && shown.contains("[Home \u2014 Phone]"));

        int home = shown.split("\\] \\[")[0].contains("Home") ? 0 : (shown.indexOf("Home") < shown.indexOf("Holidays") ? 1 : 2);
        // The Home row is found by its texts; if several rows contained "Home", the last one would
        // win.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (Start.texts(list.getAdapter().getView(i, null, list)).contains("Home")) home = i;
        // Position and id are both passed as the row index. The click opens the "edit" dialog
        // fragment.
        list.performItemClick(null, home, home);
        settle();
        DialogFragment edit = (DialogFragment) calendars.getSupportFragmentManager().findFragmentByTag("edit");
        ((EditText) edit.getView().findViewById(R.id.title)).setText("Family");
        edit.getView().findViewById(R.id.color_frame).performClick();
        settle();
        ((AlertDialog) ((DialogFragment) calendars.getSupportFragmentManager().findFragmentByTag("color")).getDialog())
                .getListView().performItemClick(null, 4, 4);
        settle();
        // Turned while the dialog is open: the colour stays picked and OK still saves.
        screen.recreate();
        settle();
        calendars = screen.get();
        edit = (DialogFragment) calendars.getSupportFragmentManager().findFragmentByTag("edit");
        ((EditText) edit.getView().findViewById(R.id.title)).setText("Family");
        edit.getView().findViewById(R.id.ok).performClick();
        settle();
        // Reads back the seeded calendar at index 2. Its colour index is stored as a string key
        // into colorsById, and its colour must equal the first entry of that key's row.
        Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, Seed.calendarIds.get(2)),
                new String[]{"calendar_displayName", "calendar_color_index", "calendar_color"}, null, null, null);
        c.moveToFirst();
        assertEquals("Family", c.getString(0));
        int key = Integer.parseInt(c.getString(1));
        assertEquals(net.torbedex.cal.SpecialViews.CategoryPickerDialog.colorsById[key][0], c.getInt(2));

        // A fresh launch reads the calendars again, so the drawer shows the new name.
        assertTrue(drawer(launch(app)).contains("[Family]"));
    }

    @Test
    public void renamedCategoryShowsInThePicker() {
        CalActivity a = launch(app);
        clickDrawerRow(a, "Settings");
        SettingsActivity settings = next(a, SettingsActivity.class);
        clickPreference(settings, "category1");
        // Preference "category1" opens EditColorCategories, and saving there stores the new name
        // for category 1.
        EditColorCategories categories = next(settings, EditColorCategories.class);
        ((EditText) categories.findViewById(R.id.Category_1)).setText("Sport");
        categories.findViewById(R.id.save_button).performClick();

        // The floating button starts the editor for a result, so its intent comes from
        // getNextStartedActivityForResult.
        a.findViewById(R.id.fab).performClick();
        EventEditActivity e = Robolectric.buildActivity(EventEditActivity.class,
                Shadows.shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        e.findViewById(R.id.color_frame).performClick();
        settle();
        AlertDialog picker = (AlertDialog) ((DialogFragment) e.getSupportFragmentManager().findFragmentByTag("color")).getDialog();
        // The picker's adapter item at position 1 holds the renamed category.
        assertEquals("Sport", picker.getListView().getAdapter().getItem(1));
    }
}
