/*
 * Drives the editor's natural-language title parsing end to end under Robolectric. Setup seeds a
 * device, launches the main screen, flips one option through the real Settings screen, then builds
 * the event editor from the intent the FAB itself started, so it gets the same extras the app
 * gives it. Tests type into the title field and compare the date and time fields with strings
 * formatted by the same platform call. Some tests then save and read the newest event row back
 * from the calendar provider. Because the option is flipped once in setup, calling switchQuickAdd
 * again flips it back.
 */
package net.torbedex.cal;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.widget.TextView;

import net.torbedex.cal.nlp.ParseSpan;
import net.torbedex.cal.nlp.nlpEditText;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import host.Seed;

import static net.torbedex.cal.MainScreenTest.launch;
import static net.torbedex.cal.MainScreenTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The quick-add parser through the editor's title, with the editor started as the FAB starts it. */
@RunWith(RobolectricTestRunner.class)
public class QuickAddTest {
    /**
     * Kept after setup so a test can reach Settings and the FAB again.
     */
    private CalActivity main;
    private EventEditActivity editor;
    private nlpEditText title;

    @Before
    public void editor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Seed.eventIds, filled here, is what saved() uses to tell the test's own event from
        // seeded ones.
        Seed.device(app, false);
        main = launch(app);
        // The option is switched before the editor is built; the test that turns it off again
        // builds a fresh editor afterwards.
        switchQuickAdd();
        newEvent();
    }

    /** Ticks or unticks the quick-add option in Settings, opened from the drawer. */
    private void switchQuickAdd() {
        PreferenceScreen prefs = SettingsTest.screen(SettingsTest.settings(main));
        // The preference is looked up by its key as it stands, and each click flips it.
        prefs.findPreference("45").performClick(prefs);
    }

    private void newEvent() {
        main.findViewById(R.id.fab).performClick();
        // Robolectric only records the start, so the recorded intent is turned into a real
        // activity on the next line.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        // setup() takes the editor through create, start and resume, so its views exist before
        // findViewById.
        editor = Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
        title = (nlpEditText) editor.findViewById(R.id.title);
    }

    @After
    public void close() {
        new MainScreenTest().close();
    }

    private String shown(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    /**
     * Expected strings use the editor as context, so locale and clock format match the device
     * rather than being hard-coded.
     */
    private String date(LocalDateTime t) {
        return android.text.format.DateUtils.formatDateTime(editor, t.toDate().getTime(),
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY
                        | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
    }

    private String time(LocalDateTime t) {
        return android.text.format.DateUtils.formatDateTime(editor, t.toDate().getTime(), android.text.format.DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Only the end's time is compared, not its date.
     */
    private void assertShows(LocalDateTime start, LocalDateTime end) {
        assertEquals(date(start), shown(R.id.date_from));
        assertEquals(time(start), shown(R.id.time_from));
        assertEquals(time(end), shown(R.id.time_to));
    }

    private Cursor saved() {
        editor.findViewById(R.id.ok).performClick();
        // Rows are filtered on _id above the last seeded id, so only events created in this test
        // match; with one save per test, moveToFirst lands on the event just saved.
        Cursor c = editor.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"title", "dtstart", "rrule"}, "_id > ?", new String[]{String.valueOf(Seed.eventIds.get(Seed.eventIds.size() - 1))}, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void tomorrowAtOnePmFillsTheStartAndLeavesTheTitle() {
        title.setText("Lunch with Anna tomorrow at 1pm");
        // Tomorrow at 13:00 local time; the end is expected one hour later, with no duration in
        // the text.
        LocalDateTime start = new LocalDate().plusDays(1).toLocalDateTime(new org.joda.time.LocalTime(13, 0));
        assertShows(start, start.plusHours(1));
        Cursor event = saved();
        // The date phrase is removed from the saved title.
        assertEquals("Lunch with Anna", event.getString(0));
        assertEquals(start.toDate().getTime(), event.getLong(1));
    }

    @Test
    public void dateTimeAndDuration() {
        LocalDate june14 = new LocalDate().withMonthOfYear(6).withDayOfMonth(14);
        // The expected day is the coming one: if it is already past this year, it moves to next
        // year; today itself is not before today and stays.
        if (june14.isBefore(new LocalDate())) june14 = june14.plusYears(1);
        title.setText("Dentist on 14 June at 3:30pm for 45 minutes");
        LocalDateTime start = june14.toLocalDateTime(new org.joda.time.LocalTime(15, 30));
        assertShows(start, start.plusMinutes(45));
    }

    @Test
    public void dayOfMonthAfternoonAndMidnight() {
        LocalDate october5 = new LocalDate().withMonthOfYear(10).withDayOfMonth(5);
        if (october5.isBefore(new LocalDate())) october5 = october5.plusYears(1);
        title.setText("Concert on 5 of October");
        // Only the date part is formatted, so noon is just a time of day that lies safely inside
        // the day.
        assertEquals(date(october5.toLocalDateTime(new org.joda.time.LocalTime(12, 0))), shown(R.id.date_from));
        title.setText("Tea tomorrow at 4 in the afternoon");
        // Built on today rather than tomorrow because only the time is formatted.
        assertEquals(time(new LocalDate().toLocalDateTime(new org.joda.time.LocalTime(16, 0))), shown(R.id.time_from));
        title.setText("Flight tomorrow at 12am");
        LocalDateTime midnight = new LocalDate().plusDays(1).toLocalDateTime(new org.joda.time.LocalTime(0, 0));
        // Concatenating both fields checks that 12am means midnight at the start of tomorrow, not
        // noon.
        assertEquals(date(midnight) + time(midnight), shown(R.id.date_from) + shown(R.id.time_from));
    }

    @Test
    public void aDayThatTheCurrentMonthLacks() {
        // On 11 June, a month of 30 days.
        org.joda.time.DateTimeUtils.setCurrentMillisFixed(new LocalDate(2026, 6, 11).toDateTimeAtStartOfDay().plusHours(10).getMillis());
        // The fixed Joda clock must be released in finally, or later tests would run on the frozen
        // time.
        try {
            title.setText("Party on July 31");
            assertEquals(date(new LocalDate(2026, 7, 31).toLocalDateTime(new org.joda.time.LocalTime(12, 0))), shown(R.id.date_from));
        } finally {
            org.joda.time.DateTimeUtils.setCurrentMillisSystem();
        }
    }

    @Test
    public void weeklyRuleWithACount() {
        title.setText("Weekly review every friday 4pm 10 times");
        // The rule appears in the repeat field exactly as the RRULE string, and the same string is
        // stored in the rrule column, which saved() returns as column 2.
        assertEquals("FREQ=WEEKLY;BYDAY=FR;COUNT=10", shown(R.id.repeat));
        assertEquals(time(new LocalDate().toLocalDateTime(new org.joda.time.LocalTime(16, 0))), shown(R.id.time_from));
        assertEquals("FREQ=WEEKLY;BYDAY=FR;COUNT=10", saved().getString(2));
    }

    @Test
    public void textWithoutADateChangesNothing() {
        // The default fields are captured before typing so the comparison does not depend on what
        // the defaults are.
        String from = shown(R.id.date_from) + shown(R.id.time_from) + shown(R.id.time_to);
        title.setText("Call the bank about the mortgage");
        assertEquals(from, shown(R.id.date_from) + shown(R.id.time_from) + shown(R.id.time_to));
        // The repeat field still shows the string for no repetition.
        assertEquals(editor.getString(R.string.repeat_none), shown(R.id.repeat));
    }

    @Test
    public void switchedOffItLeavesTheTitleAlone() {
        // A second toggle turns the option back off; a new editor is then built and replaces the
        // one from setup.
        switchQuickAdd();
        newEvent();
        String from = shown(R.id.date_from) + shown(R.id.time_from);
        title.setText("Lunch with Anna tomorrow at 1pm");
        assertEquals(from, shown(R.id.date_from) + shown(R.id.time_from));
        // With parsing off, the whole phrase is kept as the title.
        assertEquals("Lunch with Anna tomorrow at 1pm", saved().getString(0));
    }

    @Test
    public void tappingAChipGivesThePhraseBack() {
        String from = shown(R.id.date_from) + shown(R.id.time_from);
        title.setText("Lunch with Anna tomorrow at 1pm");
        settle();
        Spanned text = title.getText();
        // Index 0 requires at least one chip span; with none, this throws instead of failing an
        // assertion.
        ParseSpan chip = text.getSpans(0, text.length(), ParseSpan.class)[0];
        int offset = text.getSpanStart(chip) + 1;
        Layout layout = title.getLayout();
        // One character into the chip, turned from layout coordinates into view coordinates by
        // adding the total padding, plus one pixel so the point falls inside the glyph and line
        // rather than on their edge.
        float x = layout.getPrimaryHorizontal(offset) + title.getTotalPaddingLeft() + 1;
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + title.getTotalPaddingTop() + 1;
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent, straight to onTouchEvent, with no DOWN before it.
        title.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // The old text's length is reused as the range; after the tap no chip remains, the fields
        // return to their pre-typing values and the whole phrase is saved.
        assertEquals(0, title.getText().getSpans(0, text.length(), ParseSpan.class).length);
        assertEquals(from, shown(R.id.date_from) + shown(R.id.time_from));
        assertEquals("Lunch with Anna tomorrow at 1pm", saved().getString(0));
    }
}
