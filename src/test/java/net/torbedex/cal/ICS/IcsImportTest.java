/*
 * Robolectric tests that hand .ics text to IcsReceiveActivity through a VIEW intent on a temporary
 * file and check the outcome. Several events go into the chosen calendar, a single event goes
 * straight to the editor, text that is not iCalendar gives an error toast, and a free user is sent
 * to PurchaseActivity. The helper open writes the text, starts the activity and settles; calendar
 * wraps VEVENT blocks in a VCALENDAR, and date builds the date strings. pro must run before open,
 * since it launches the main screen with premium owned.
 */
package net.torbedex.cal.ICS;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.Spinner;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.EventEditActivity;
import net.torbedex.cal.MainScreenTest;
import net.torbedex.cal.PurchaseActivity;
import net.torbedex.cal.R;
import net.torbedex.cal.billing.BillingHelper;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import host.Seed;
import host.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Importing .ics files as Android opens them: a VIEW intent on a file. */
@RunWith(RobolectricTestRunner.class)
public class IcsImportTest {
    private Application app;
    /**
     * Four days ahead, fixed for each test instance, so the .ics dates and the day view checked
     * later agree.
     */
    private final LocalDate day = new LocalDate().plusDays(4);

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Seed.device(app, false);
    }

    @After
    public void close() {
        new MainScreenTest().close();
    }

    /** A Pro user: the store owns "premium" and the start's check records it. */
    private void pro() {
        // Marks premium as owned, then launches so the start-up check can record it.
        BillingHelper.ownForTest("premium");
        MainScreenTest.launch(app);
    }

    private IcsReceiveActivity open(String body) throws Exception {
        File file = File.createTempFile("invite", ".ics");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // A file Uri with type text/calendar, aimed at IcsReceiveActivity.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/calendar").setClass(app, IcsReceiveActivity.class);
        IcsReceiveActivity a = Robolectric.buildActivity(IcsReceiveActivity.class, view).setup().get();
        MainScreenTest.settle();
        return a;
    }

    private String date(int plusDays) {
        // Produces yyyyMMdd for `day` plus an offset; for example, plusDays 1 gives the next day's
        // date.
        return day.plusDays(plusDays).toString("yyyyMMdd");
    }

    private String calendar(String events) {
        // Starts with a byte-order mark and uses CRLF line endings, so the parser must accept
        // both.
        return "\uFEFFBEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + events + "END:VCALENDAR\r\n";
    }

    private int events() {
        // A null projection and no selection count every event row in the provider.
        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);
        return c.getCount();
    }

    @Test
    public void threeEventsLandInTheChosenCalendar() throws Exception {
        // The app's own zone is one that Java names and Joda does not.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("q", true).putString("s", "IST").commit();
        pro();
        // A blank line between properties, and quotes in a summary.
        IcsReceiveActivity a = open(calendar(
                "BEGIN:VEVENT\r\nUID:a\r\nSUMMARY:Holiday\r\nDTSTART;VALUE=DATE:" + date(0) + "\r\nDTEND;VALUE=DATE:" + date(1) + "\r\nEND:VEVENT\r\n"
                + "BEGIN:VEVENT\r\nUID:b\r\nSUMMARY:Choir \"Messiah\"\r\n\r\nDTSTART:" + date(0) + "T180000\r\nDTEND:" + date(0) + "T190000\r\n"
                + "RRULE:FREQ=WEEKLY;COUNT=3\r\nEND:VEVENT\r\n"
                + "BEGIN:VEVENT\r\nUID:c\r\nSUMMARY:Café\r\nDTSTART:" + date(0) + "T100000\r\nDTEND:" + date(0) + "T110000\r\n"
                + "ATTENDEE;CN=Bob;ROLE=OPT-PARTICIPANT:mailto:bob@example.com\r\nEND:VEVENT\r\n"));
        // The activity reports three parsed events.
        assertEquals("3", ((android.widget.TextView) a.findViewById(R.id.eventno)).getText().toString());
        Spinner calendars = (Spinner) a.findViewById(R.id.spinner_nav);
        for (int i = 0; i < calendars.getCount(); i++)
            if (Start.texts(calendars.getAdapter().getView(i, null, calendars)).contains("Home")) calendars.setSelection(i);
        MainScreenTest.settle();
        a.findViewById(R.id.done).performClick();
        MainScreenTest.settle();

        long home = Seed.calendarIds.get(2);
        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"title", "allDay", "eventTimezone", "rrule", "calendar_id", "_id", "duration"}, "_id > ?", new String[]{String.valueOf(Seed.eventIds.get(4))}, "_id");
        assertEquals(3, c.getCount());
        c.moveToNext();
        assertEquals("Holiday", c.getString(0));
        assertEquals(1, c.getInt(1));
        // The all-day event is stored in UTC.
        assertEquals("UTC", c.getString(2));
        assertEquals(home, c.getLong(4));
        c.moveToNext();
        assertEquals("Choir \"Messiah\"", c.getString(0));
        assertEquals("FREQ=WEEKLY;COUNT=3", c.getString(3));
        // The repeating event is stored with a one-hour duration, taken from 18:00 to 19:00.
        assertEquals("PT1H", c.getString(6));
        c.moveToNext();
        assertEquals("Café", c.getString(0));
        Cursor guest = app.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI,
                new String[]{"attendeeType", "attendeeRelationship"}, "event_id=?", new String[]{c.getString(5)}, null);
        guest.moveToFirst();
        // ROLE=OPT-PARTICIPANT becomes an optional attendee.
        assertEquals(CalendarContract.Attendees.TYPE_OPTIONAL, guest.getInt(0));
        assertEquals(CalendarContract.Attendees.RELATIONSHIP_ATTENDEE, guest.getInt(1));

        Intent dayView = new Intent(Intent.ACTION_VIEW).setClass(app, CalActivity.class).putExtra("dayjulian",
                org.joda.time.DateTimeUtils.toJulianDayNumber(day.toDateTimeAtStartOfDay(org.joda.time.DateTimeZone.UTC).getMillis()));
        String shown = Start.texts(MainScreenTest.start(dayView).findViewById(R.id.day_central_fragment));
        // On failure, the assertion message shows all the day view's text.
        assertTrue(shown, shown.contains("Holiday") && shown.contains("Choir") && shown.contains("Café"));
    }

    @Test
    public void oneEventOpensTheEditorWithItsValues() throws Exception {
        pro();
        IcsReceiveActivity a = open(calendar("BEGIN:VEVENT\r\nUID:d\r\nSUMMARY:Interview\r\nLOCATION:Room 9\r\nDTSTART:"
                + date(0) + "T090000\r\nDTEND:" + date(0) + "T100000\r\nEND:VEVENT\r\n"));
        // With one event, the activity starts the editor directly rather than listing events.
        Intent edit = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(EventEditActivity.class.getName(), edit.getComponent().getClassName());
        EventEditActivity e = Robolectric.buildActivity(EventEditActivity.class, edit).setup().get();
        assertEquals("Interview", ((EditText) e.findViewById(R.id.title)).getText().toString());
        assertEquals("Room 9", ((EditText) e.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void aFileThatIsNotICalendarIsReportedAndNothingWritten() throws Exception {
        pro();
        int before = events();
        IcsReceiveActivity a = open("Dear all,\r\nthe meeting moves to Friday.\r\n");
        // The toast must begin with the import_ics_error string, and the activity must finish.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.import_ics_error)));
        assertTrue(a.isFinishing());
        assertEquals(before, events());
    }

    @Test
    public void aFreeUserIsSentToTheProScreen() throws Exception {
        // Launches without owning premium.
        MainScreenTest.launch(app);
        int before = events();
        IcsReceiveActivity a = open(calendar("BEGIN:VEVENT\r\nUID:e\r\nSUMMARY:X\r\nDTSTART:" + date(0) + "T090000\r\nEND:VEVENT\r\n"));
        // The free user is sent to PurchaseActivity, and the event count stays the same.
        assertEquals(PurchaseActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(before, events());
    }
}
