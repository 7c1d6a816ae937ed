/*
 * Robolectric tests that drive the event editor the way a user would and then read the calendar
 * provider to check what was stored. Each test launches CalActivity or EventEditActivity on a
 * device seeded in the @Before, and works the editor's views and dialogs. Some tests then reopen
 * the day view to see the event on screen. The helpers chain together: editor turns the intent
 * CalActivity started into a live EventEditActivity, click and drag send input and then settle,
 * query returns a cursor already on its first row, and eventView finds an event's view for taps
 * and drags.
 */
package net.torbedex.cal;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.torbedex.cal.billing.BillingHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.Seed;
import host.Start;

import static net.torbedex.cal.MainScreenTest.launch;
import static net.torbedex.cal.MainScreenTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The fixed screen qualifier keeps the pane height the same on every run, so the pixel-to-time
 * arithmetic in the long-press and drag tests gives the same times.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class EditorTest {
    /**
     * Set afresh for each test in device(), and used for preferences, the content resolver and
     * intents.
     */
    private Application app;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fills the provider with the calendars, events and contacts that the tests later reach by
        // index through Seed.calendarIds and Seed.eventIds.
        Seed.device(app, false);
    }

    @After
    public void close() {
        // Teardown is handed to MainScreenTest, so both suites leave shared state the same way.
        new MainScreenTest().close();
    }

    /** Starts the editor as CalActivity asked for it. */
    private static EventEditActivity editor(CalActivity a) {
        // Takes the intent from the next startActivityForResult call; if CalActivity started
        // nothing for a result, this throws before the class-name check runs.
        Intent intent = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(EventEditActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume so its views exist, and
        // settle then lets posted work finish.
        EventEditActivity e = Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
        settle();
        return e;
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    private Cursor query(android.net.Uri uri, String[] columns, String where, Object... args) {
        String[] values = new String[args.length];
        // Provider selection arguments are strings, so each argument goes through String.valueOf;
        // for example, a long id 42 becomes "42".
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        Cursor c = app.getContentResolver().query(uri, columns, where, values, null);
        // The cursor is moved to its first row so callers can read columns at once; when nothing
        // matches, getCount still works, which the delete check relies on.
        c.moveToFirst();
        return c;
    }

    private CalActivity openDay(LocalDate day) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app, CalActivity.class)
                .putExtra("dayjulian", DateTimeUtils.toJulianDayNumber(day.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis()));
        return MainScreenTest.start(intent);
    }

    @Test
    public void newEventFromTheFabIsSavedWithItsDetailsAndShown() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("n", "30").commit();
        CalActivity a = launch(app);
        // The fab starts the editor for a result, and editor() picks up that intent.
        a.findViewById(R.id.fab).performClick();
        EventEditActivity e = editor(a);
        View v = e.getWindow().getDecorView();
        ((EditText) e.findViewById(R.id.title)).setText("Lunch with Bob");
        LocalDate day = new LocalDate().plusDays(3);

        click(v, R.id.date_from);
        // The date picker is a DialogFragment tagged "date"; its month is zero-based, hence
        // getMonthOfYear() - 1.
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) e.getSupportFragmentManager().findFragmentByTag("date")).getDialog();
        date.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(v, R.id.time_from);
        // The time pickers are found as the latest dialog rather than by a fragment tag.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(12, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(v, R.id.time_to);
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // With a start of 12:30, this end time gives 75 minutes, which the duration check below
        // expects.
        time.updateTime(13, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((Spinner) e.findViewById(R.id.calendar)).setSelection(1);
        ((EditText) e.findViewById(R.id.location)).setText("Cafe Nero");
        click(v, R.id.add_reminder);
        ((DialogFragment) e.getSupportFragmentManager().findFragmentByTag("reminder")).getView().findViewById(R.id.done_button).performClick();
        click(v, R.id.color_frame);
        ((AlertDialog) ((DialogFragment) e.getSupportFragmentManager().findFragmentByTag("color")).getDialog()).getListView().performItemClick(null, 3, 3);
        AutoCompleteTextView guest = (AutoCompleteTextView) e.findViewById(R.id.attendee);
        guest.setText("Bob");
        settle();
        // Calls the item listener directly with position 0, the first suggestion for "Bob",
        // instead of tapping a popup row.
        guest.getOnItemClickListener().onItemClick(null, null, 0, 0);
        click(v, R.id.repeat);
        // Repeat choice at position 2, which the stored rule below expects to be FREQ=WEEKLY.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        settle();
        click(v, R.id.ok);
        // RESULT_OK is the editor's signal that it saved.
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(e).getResultCode());

        Cursor event = query(CalendarContract.Events.CONTENT_URI, new String[]{"_id", "calendar_id", "eventLocation", "dtstart",
                "duration", "rrule", "eventColor_index"}, "title='Lunch with Bob'");
        // The expected start is the chosen day at 12:30 in local time.
        long start = day.toDateTime(new org.joda.time.LocalTime(12, 30)).getMillis();
        // Spinner position 1 must map to the seeded calendar at index 2.
        assertEquals((long) Seed.calendarIds.get(2), event.getLong(1));
        assertEquals("Cafe Nero", event.getString(2));
        assertEquals(start, event.getLong(3));
        // The duration is stored rather than an end time: 75 minutes × 60 = 4500 seconds.
        assertEquals("P4500S", event.getString(4));
        assertEquals("FREQ=WEEKLY", event.getString(5));
        assertFalse(event.isNull(6));
        long id = event.getLong(0);
        Cursor reminders = query(CalendarContract.Reminders.CONTENT_URI, new String[]{"minutes"}, "event_id=?", id);
        // Two reminder rows are expected for the new event.
        assertEquals(2, reminders.getCount());
        Cursor guests = query(CalendarContract.Attendees.CONTENT_URI, new String[]{"attendeeEmail"}, "event_id=?", id);
        // The guest is stored by the email of the contact matched on "Bob".
        assertEquals("bob@example.com", guests.getString(0));

        // A fresh main screen on the event's day must list the saved title.
        a = openDay(day);
        assertTrue(Start.texts(a.findViewById(R.id.day_central_fragment)).contains("Lunch with Bob"));
    }

    /**
     * Depth-first search that returns the first EventView whose texts contain the title, or null;
     * callers use the result at once, so a missing event fails there.
     */
    private static EventView eventView(View root, String title) {
        if (root instanceof EventView && Start.texts(root).contains(title)) return (EventView) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                EventView found = eventView(((android.view.ViewGroup) root).getChildAt(i), title);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * A long press on the timeline opens the time picker, and the slot picked there becomes the
     * editor's start time.
     */
    @Test
    public void longPressOnTheTimelineAndThePickedTimeStartANewEvent() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("a", "1").commit();
        CalActivity a = launch(app);
        DayPane pane = (DayPane) a.findViewById(R.id.day_central_fragment).findViewById(R.id.daypane);
        long t = SystemClock.uptimeMillis();
        // Four hours below the top, past the spare hour: three hours after the day's start hour.
        float y = pane.getHeight() * 4f / (CalActivity.dayEndHour - CalActivity.dayStartHour + 2);
        // Only ACTION_DOWN is sent, near the right edge; with no UP the press stays down while
        // settle runs, after which the test expects the "time_picker" fragment.
        pane.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pane.getWidth() - 5, y, 0));
        settle();
        DialogFragment picker = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("time_picker");
        // The text of button3 is remembered so it can be compared with the editor's start time.
        android.widget.Button slot = (android.widget.Button) picker.getView().findViewById(R.id.button3);
        String shown = slot.getText().toString();
        slot.performClick();
        EventEditActivity e = editor(a);
        // The two formatters may space the AM/PM marker differently.
        assertEquals(shown.replaceAll("[\\s\u202f]", " "),
                ((android.widget.TextView) e.findViewById(R.id.time_from)).getText().toString().replaceAll("[\\s\u202f]", " "));
    }

    /**
     * Tapping an event opens it in the editor; edits are saved, the reminder cap holds, and
     * discard deletes the event.
     */
    @Test
    public void tappedEventOpensIsEditedAndDeleted() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("a", "1").commit();
        // Inserts five reminders, 10 to 50 minutes, on the seeded event at index 1 before launch,
        // which fills the five allowed.
        for (int minutes = 10; minutes <= 50; minutes += 10) {
            android.content.ContentValues reminder = new android.content.ContentValues();
            reminder.put("event_id", Seed.eventIds.get(1));
            reminder.put("minutes", minutes);
            reminder.put("method", CalendarContract.Reminders.METHOD_ALERT);
            app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        }
        CalActivity a = launch(app);
        EventView dentist = eventView(a.findViewById(R.id.day_central_fragment), "Dentist");
        long t = SystemClock.uptimeMillis();
        // A DOWN followed by an UP 50 ms later at the same point is a tap, not a long press.
        dentist.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        dentist.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        EventEditActivity e = editor(a);
        assertEquals("Dentist", ((EditText) e.findViewById(R.id.title)).getText().toString());
        ((EditText) e.findViewById(R.id.title)).setText("Dentist, check-up");
        // Two more reminders than the five allowed: the first five are kept.
        for (int i = 0; i < 2; i++) {
            click(e.getWindow().getDecorView(), R.id.add_reminder);
            settle();
            ((DialogFragment) e.getSupportFragmentManager().findFragmentByTag("reminder")).getView().findViewById(R.id.done_button).performClick();
            settle();
        }
        click(e.getWindow().getDecorView(), R.id.ok);
        // Saving an existing event keeps its id, so the title is read back through that id.
        long id = Seed.eventIds.get(1);
        android.net.Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
        assertEquals("Dentist, check-up", query(uri, new String[]{"title"}, null).getString(0));
        // Sorting by minutes keeps the order fixed for the string comparison.
        Cursor kept = app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, new String[]{"minutes"},
                "event_id=?", new String[]{String.valueOf(id)}, "minutes");
        StringBuilder minutes = new StringBuilder();
        while (kept.moveToNext()) minutes.append(kept.getInt(0)).append(' ');
        assertEquals("10 20 30 40 50 ", minutes.toString());

        // Opens the saved event directly by id, without going through CalActivity.
        Intent open = new Intent(app, EventEditActivity.class).putExtra("id", id).putExtra("mode", 0);
        e = Robolectric.buildActivity(EventEditActivity.class, open).setup().get();
        click(e.getWindow().getDecorView(), R.id.discard);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // No row is left under the event's Uri after the delete.
        assertEquals(0, query(uri, new String[]{"title"}, null).getCount());
    }

    /**
     * The location field suggests a contact's postal address, and a guest picked by a contact's
     * second address is stored with that contact's email.
     */
    @Test
    public void locationSuggestsAContactsAddress() {
        CalActivity a = launch(app);
        a.findViewById(R.id.fab).performClick();
        EventEditActivity e = editor(a);
        AutoCompleteTextView location = (AutoCompleteTextView) e.findViewById(R.id.location);
        // "High" should match exactly one seeded postal address.
        location.setText("High");
        settle();
        ListAdapter suggestions = location.getAdapter();
        assertEquals(1, suggestions.getCount());
        assertEquals("1 High Street, Oxford", suggestions.getItem(0));

        // A guest picked by the contact's second address comes with the contact's email.
        android.content.ContentValues second = new android.content.ContentValues();
        // A second postal row under the same contact_id, so the contact now has two addresses.
        second.put("contact_id", 1);
        second.put("display_name", "Ann Smith");
        second.put("mimetype", android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        second.put("data1", "2 Mill Lane, Oxford");
        app.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, second);
        AutoCompleteTextView guest = (AutoCompleteTextView) e.findViewById(R.id.attendee);
        guest.setText("Ann");
        settle();
        // Position 1 picks the second suggestion for "Ann".
        guest.getOnItemClickListener().onItemClick(null, null, 1, 1);
        ((EditText) e.findViewById(R.id.title)).setText("Tea");
        click(e.getWindow().getDecorView(), R.id.ok);
        // The subquery finds the new event by its title.
        assertEquals("ann@example.com", query(CalendarContract.Attendees.CONTENT_URI, new String[]{"attendeeEmail"},
                "event_id=(SELECT _id FROM Events WHERE title='Tea')").getString(0));
    }

    /**
     * Leaving with unsaved changes asks first, and an empty title is shown as no_title.
     */
    @Test
    public void leavingWithChangesAsksAndAnEmptyTitleIsShownAsNoTitle() {
        CalActivity a = launch(app);
        a.findViewById(R.id.fab).performClick();
        EventEditActivity e = editor(a);
        ((EditText) e.findViewById(R.id.location)).setText("Somewhere");
        // With an unsaved location, back must keep the activity open and show a dialog whose
        // message is eventedit_cancel_title.
        e.onBackPressed();
        assertFalse(e.isFinishing());
        assertEquals(e.getString(R.string.eventedit_cancel_title), Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        // Done saves the event with an empty title.
        click(e.getWindow().getDecorView(), R.id.ok);
        // Taking the repeat off a repeating event is a change too.
        EventEditActivity yoga = Robolectric.buildActivity(EventEditActivity.class, new Intent(app, EventEditActivity.class)
                .putExtra("id", (long) Seed.eventIds.get(3)).putExtra("mode", 0)).setup().get();
        // Opens the seeded repeating event and picks repeat position 0; back must still ask, so
        // clearing the repeat counts as a change.
        click(yoga.getWindow().getDecorView(), R.id.repeat);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        yoga.onBackPressed();
        assertFalse(yoga.isFinishing());
        // The saved event is found by its location, since its stored title is the empty string.
        Cursor event = query(CalendarContract.Events.CONTENT_URI, new String[]{"title", "dtstart"}, "eventLocation='Somewhere'");
        assertEquals("", event.getString(0));
        LocalDate day = new LocalDate(event.getLong(1));
        a = openDay(day);
        assertTrue(Start.texts(a.findViewById(R.id.day_central_fragment)).contains(a.getString(R.string.no_title)));
    }

    /**
     * The contact picker adds a guest and the file chooser adds an attachment, both through
     * activity results.
     */
    @Test
    public void contactPickerAndFileChooserAddAGuestAndAnAttachment() throws Exception {
        // An empty agenda.pdf in external storage gives the file chooser a file to list.
        java.io.File agenda = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "agenda.pdf");
        agenda.getParentFile().mkdirs();
        new java.io.FileOutputStream(agenda).close();
        CalActivity a = launch(app);
        a.findViewById(R.id.fab).performClick();
        EventEditActivity e = editor(a);
        ((EditText) e.findViewById(R.id.title)).setText("Planning");

        click(e.getWindow().getDecorView(), R.id.contact_picker);
        // The picker is started for a result; the test builds it itself and later relays its
        // result with receiveResult.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(e).getNextStartedActivityForResult();
        net.torbedex.cal.SpecialViews.ContactPickerActivity picker =
                Robolectric.buildActivity(net.torbedex.cal.SpecialViews.ContactPickerActivity.class, pick.intent).setup().get();
        settle();
        android.widget.ListView people = (android.widget.ListView) picker.findViewById(android.R.id.list);
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            View row = people.getAdapter().getView(i, null, people);
            // Taps the body of each row whose texts contain the email.
            if (Start.texts(row).contains("bob@example.com")) row.findViewById(R.id.body).performClick();
        }
        Shadows.shadowOf(e).receiveResult(pick.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());

        click(e.getWindow().getDecorView(), R.id.add_attachment);
        org.robolectric.shadows.ShadowActivity.IntentForResult choose = Shadows.shadowOf(e).getNextStartedActivityForResult();
        net.torbedex.cal.FileChooser.FileChooserActivity files =
                Robolectric.buildActivity(net.torbedex.cal.FileChooser.FileChooserActivity.class, choose.intent).setup().get();
        android.widget.ListView list = files.getListView();
        // Scans the chooser's rows and clicks the one listing agenda.pdf.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (Start.texts(list.getAdapter().getView(i, null, list)).contains("agenda.pdf"))
                list.performItemClick(null, i, i);
        Shadows.shadowOf(e).receiveResult(choose.intent, Shadows.shadowOf(files).getResultCode(), Shadows.shadowOf(files).getResultIntent());
        click(e.getWindow().getDecorView(), R.id.ok);

        Cursor event = query(CalendarContract.Events.CONTENT_URI, new String[]{"_id", "description"}, "title='Planning'");
        // The description holds JSON with an "attachments" value; on failure, the raw description
        // is shown as the assertion message.
        assertTrue(event.getString(1), new org.json.JSONObject(event.getString(1)).getString("attachments").contains("agenda.pdf"));
        assertEquals("bob@example.com", query(CalendarContract.Attendees.CONTENT_URI, new String[]{"attendeeEmail"},
                "event_id=?", event.getLong(0)).getString(0));
    }

    /**
     * Done on an unchanged reminder picker must return the starting value.
     */
    @Test
    public void unchangedDoneKeepsAWholeDayReminder() {
        Intent allDay = new Intent(app, EventEditActivity.class).putExtra("id", -1L).putExtra("mode", 6);
        EventEditActivity e = Robolectric.buildActivity(EventEditActivity.class, allDay).setup().get();
        // A one-element array, so the anonymous listener can store the minutes it receives.
        final int[] set = {0};
        // Starts the picker at 1440 minutes (24 × 60), and the done button is pressed without
        // changing anything.
        net.torbedex.cal.SpecialViews.ReminderPickerDialog.newInstance(e, new net.torbedex.cal.SpecialViews.ReminderPickerDialog.OnReminderSetListener() {
            public void onReminderSet(net.torbedex.cal.SpecialViews.ReminderPickerDialog d, int minutes, int method, String text) {
                set[0] = minutes;
            }
        }, 1440, CalendarContract.Reminders.METHOD_ALERT, true, false, 1).show(e.getSupportFragmentManager(), "whole");
        settle();
        ((DialogFragment) e.getSupportFragmentManager().findFragmentByTag("whole")).getView().findViewById(R.id.done_button).performClick();
        assertEquals(1440, set[0]);
    }

    /**
     * Presses, settles so the held press registers, then moves by dy at 3.1 s and releases at 3.2
     * s at the same offset.
     */
    private void drag(EventView view, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        settle();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 3100, MotionEvent.ACTION_MOVE, 5, 5 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 3200, MotionEvent.ACTION_UP, 5, 5 + dy, 0));
        settle();
    }

    /**
     * A premium user drags a single event, and one instance of a repeating event, to new times.
     */
    @Test
    public void proUserDragsAnEventAndOneInstanceOfARepeatingOne() {
        BillingHelper.ownForTest("premium");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("a", "1").commit();
        CalActivity a = launch(app);
        // Premium must be recognised, or the drag tests would measure nothing.
        assertTrue(LicenseCheckTask.isPremium(a));
        DayPane pane = (DayPane) a.findViewById(R.id.day_central_fragment).findViewById(R.id.daypane);
        // Four 15-minute slots and a half, in the pane's whole pixels per slot.
        int slot = pane.getHeight() / ((CalActivity.dayEndHour - CalActivity.dayStartHour + 2) * 4);
        float hour = 4 * slot + slot / 2f;
        drag(eventView(pane, "Team meeting"), hour);
        android.net.Uri meeting = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Seed.eventIds.get(0));
        // Dragging by 4.5 slots must leave the seeded meeting starting at 10:00 today.
        assertEquals(new LocalDate().toDateTime(new org.joda.time.LocalTime(10, 0)).getMillis(),
                query(meeting, new String[]{"dtstart"}, null).getLong(0));
        // Released far above the first hour, it starts there and keeps its hour.
        drag(eventView(pane, "Team meeting"), -24 * 4 * slot);
        Cursor far = query(meeting, new String[]{"dtstart", "dtend"}, null);
        // The far drag is stopped at the spare hour above dayStartHour, and the length stays
        // 3,600,000 ms, one hour.
        assertEquals(new LocalDate().toDateTime(new org.joda.time.LocalTime(CalActivity.dayStartHour - 1, 0)).getMillis(), far.getLong(0));
        assertEquals(3600000L, far.getLong(1) - far.getLong(0));

        // The second Yoga, a week after the first: only this instance moves.
        LocalDate second = new LocalDate().plusDays(9);
        a = openDay(second);
        pane = (DayPane) a.findViewById(R.id.day_central_fragment).findViewById(R.id.daypane);
        drag(eventView(pane, "Yoga"), hour);
        // Dragging a repeating instance asks how to apply the move; index 0 must mean this
        // instance only, as the rows below show.
        MaterialDialog choice = (MaterialDialog) ShadowDialog.getLatestDialog();
        choice.setSelectedIndex(0);
        choice.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        // The moved instance becomes its own row with original_id set: originally at 18:00, now at
        // 19:00.
        Cursor moved = query(CalendarContract.Events.CONTENT_URI, new String[]{"dtstart", "originalInstanceTime"},
                "original_id=?", Seed.eventIds.get(3));
        assertEquals(second.toDateTime(new org.joda.time.LocalTime(19, 0)).getMillis(), moved.getLong(0));
        assertEquals(second.toDateTime(new org.joda.time.LocalTime(18, 0)).getMillis(), moved.getLong(1));
        // The series row keeps its rule unchanged.
        assertEquals("FREQ=WEEKLY;COUNT=4", query(CalendarContract.Events.CONTENT_URI, new String[]{"rrule"},
                "_id=?", Seed.eventIds.get(3)).getString(0));
    }
}
