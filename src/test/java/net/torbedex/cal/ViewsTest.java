/*
 * Covers the day, week and month views and the tablet day list: what they show from the seeded
 * events and tasks, ticking tasks (repeating ones move their due date instead of closing), swipes
 * to the next day or week, and taps and long presses on the month grid. startOn writes the
 * preferences that pick the view before launch. find and listed walk view trees by their visible
 * text, with listed also binding RecyclerView rows that are off screen. Tasks are read and
 * inserted through the tasks content provider URI directly, and due dates are kept as UTC
 * midnights.
 */
package net.torbedex.cal;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.tasks.TaskCheckBox;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import host.Seed;
import host.Start;

import static net.torbedex.cal.MainScreenTest.launch;
import static net.torbedex.cal.MainScreenTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Application app;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Seed.device(app, false);
    }

    @After
    public void close() {
        new MainScreenTest().close();
    }

    private void startOn(String view, boolean agendaWeek) {
        // commit() writes synchronously, so the values are in place before the activity is
        // launched.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("a", view).putBoolean("19", agendaWeek).commit();
    }

    /** A finger moving up by half the view's height from its left edge, three quarters down. */
    static void swipeUp(View v) {
        long t = SystemClock.uptimeMillis();
        // For a view 400 pixels high, the finger starts at y = 300 and ends at y = 100; dx is 0,
        // so x stays at 1.
        float x = 1, y = v.getHeight() * 0.75f, dx = 0, dy = -v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each a tenth of the way, then the UP at 110 ms, so the motion
        // reads as a drag rather than a jump.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
    }

    /**
     * Depth-first, the root before its children; it returns the first view of the type whose texts
     * contain the text, or null, which callers dereference at once.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && Start.texts(root).contains(text)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /** Every item of the lists under root, shown or scrolled out of sight. */
    @SuppressWarnings("unchecked")
    private static String listed(View root) {
        StringBuilder sb = new StringBuilder();
        // A RecyclerView holds views only for visible rows, so every adapter position is bound
        // into a fresh holder to read its texts, and its own children are not walked.
        if (root instanceof android.support.v7.widget.RecyclerView) {
            android.support.v7.widget.RecyclerView.Adapter items = ((android.support.v7.widget.RecyclerView) root).getAdapter();
            for (int i = 0; i < items.getItemCount(); i++) {
                android.support.v7.widget.RecyclerView.ViewHolder holder = items.createViewHolder((ViewGroup) root, items.getItemViewType(i));
                items.bindViewHolder(holder, i);
                sb.append(Start.texts(holder.itemView));
            }
        } else if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                sb.append(listed(((ViewGroup) root).getChildAt(i)));
        return sb.toString();
    }

    /** A timed task's title shows in its list's colour, which is opaque. */
    private static void assertTaskTitleShows(View view) {
        assertEquals(255, android.graphics.Color.alpha(find(view, TaskCheckBox.class, "Call the plumber").getCurrentTextColor()));
    }

    private Cursor task(long id) {
        // One task by id, with status as column 0 and due as column 1.
        Cursor c = app.getContentResolver().query(Uri.parse("content://net.torbedex.tasks.tasks.provider/tasks/" + id),
                new String[]{"status", "due"}, null, null, null);
        c.moveToFirst();
        return c;
    }

    @Test
    public void dayViewShowsEventsAndTasksTicksThemAndSwipes() {
        startOn("1", false);
        CalActivity a = launch(app);
        String day = Start.texts(a.findViewById(R.id.day_central_fragment));
        for (String item : new String[]{"Team meeting", "Dentist", "Call the plumber", "Water the plants"})
            assertTrue(day, day.contains(item));
        assertTaskTitleShows(a.findViewById(R.id.day_central_fragment));

        // The second seeded task's due time is captured before it is ticked.
        long dueBefore = task(Seed.taskIds.get(1)).getLong(1);
        find(a.findViewById(R.id.day_central_fragment), TaskCheckBox.class, "Call the plumber").performClick();
        find(a.findViewById(R.id.day_central_fragment), TaskCheckBox.class, "Water the plants").performClick();
        settle();
        // The first seeded task is closed with status 1, while the second stays open with its due
        // time moved by exactly one week: 7 * 86400000 = 604800000 ms.
        assertEquals(1, task(Seed.taskIds.get(0)).getInt(0));
        Cursor weekly = task(Seed.taskIds.get(1));
        assertEquals(0, weekly.getInt(0));
        assertEquals(dueBefore + 7 * 86400000L, weekly.getLong(1));

        swipeUp(a.findViewById(R.id.fragment_day_pager));
        // currentDate's millis are read as a UTC date to compare calendar days.
        assertEquals(new LocalDate().plusDays(1), new LocalDate(CalActivity.currentDate.getMillis(), DateTimeZone.UTC));
        String next = Start.texts(a.findViewById(R.id.pager));
        // No row may show the text null.
        assertTrue(next, next.contains("Conference") && !next.contains("null"));
    }

    @Test
    public void monthlyTaskOnThe31stMovesToTheNextMonthsDueDay() {
        // Walks forward to the next day numbered 31, skipping shorter months: after the 31st of
        // January, the loop runs past February to the 31st of March.
        LocalDate due = new LocalDate();
        while (due.getDayOfMonth() != 31) due = due.plusDays(1);
        ContentValues task = new ContentValues();
        task.put("list_id", 1);
        task.put("title", "Report");
        // The same fixed position string as in addTask.
        task.put("position", "00000000009000000000");
        task.put("due", due.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis());
        task.put("rrule", "FREQ=MONTHLY;BYMONTHDAY=31");
        long id = ContentUris.parseId(app.getContentResolver().insert(Uri.parse("content://net.torbedex.tasks.tasks.provider/tasks"), task));
        // Opened on the due day, as a calendar intent with that Julian day does.
        Intent day = new Intent(Intent.ACTION_VIEW).setClass(app, CalActivity.class)
                .putExtra("dayjulian", DateTimeUtils.toJulianDayNumber(due.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis()));
        // MainScreenTest.start launches with the given intent rather than the default one.
        find(MainScreenTest.start(day).findViewById(R.id.day_central_fragment), TaskCheckBox.class, "Report").performClick();
        settle();
        // The expected due day is the next 31st after the current one, found the same way, so
        // months without a 31st are skipped.
        LocalDate next = due.plusDays(1);
        while (next.getDayOfMonth() != 31) next = next.plusDays(1);
        assertEquals(next.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis(), task(id).getLong(1));
    }

    private long addTask(String title, String rrule) {
        ContentValues task = new ContentValues();
        task.put("list_id", 1);
        task.put("title", title);
        task.put("position", "00000000009000000000");
        // Due today as a UTC midnight, the same form the provider's due column holds here.
        task.put("due", new LocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis());
        task.put("rrule", rrule);
        return ContentUris.parseId(app.getContentResolver().insert(Uri.parse("content://net.torbedex.tasks.tasks.provider/tasks"), task));
    }

    /**
     * Only rows the list has laid out are searched; a row scrolled out of sight counts as not
     * listed.
     */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (Start.texts(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
        throw new AssertionError(title + " not listed");
    }

    @Test
    public void tabletDayListCompletesRepeatingTasksOnce() {
        // Preference "1" is true here, the opposite of the phone layout used in the month test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("1", true).commit();
        long gym = addTask("Gym", "FREQ=WEEKLY"), review = addTask("Review", "FREQ=MONTHLY;BYDAY=-1FR");
        long due = task(gym).getLong(1);
        ListView list = (ListView) launch(app).findViewById(R.id.list);
        // A double tap on a weekly task without weekdays completes it once.
        View body = row(list, "Gym").findViewById(R.id.body);
        // Two clicks in a row on the same row body.
        body.performClick();
        body.performClick();
        settle();
        // The due time moves one week, not two, and there are exactly two rows titled Gym, so the
        // second click adds nothing.
        assertEquals(due + 7 * 86400000L, task(gym).getLong(1));
        assertEquals(2, app.getContentResolver().query(Uri.parse("content://net.torbedex.tasks.tasks.provider/tasks"),
                new String[]{"_id"}, "title=?", new String[]{"Gym"}, null).getCount());
        // A monthly task on the last Friday moves on past today.
        row(list, "Review").findViewById(R.id.status).performClick();
        settle();
        Cursor moved = task(review);
        assertEquals(0, moved.getInt(0));
        // Still open, with its due time later than today's UTC midnight, which was Gym's original
        // due.
        assertTrue(moved.getLong(1) > due);
    }

    @Test
    public void monthViewTapShowsDayAndLongPressStartsEditor() {
        // The phone layout shows a tapped day's events in a popup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("1", false).commit();
        CalActivity a = launch(app);
        View month = a.findViewById(R.id.month_central_fragment);
        LocalDate today = new LocalDate();
        // Blank cells before the 1st: the day of the 1st in calendar numbering, minus the first
        // day of the week, plus 7, mod 7 keeps it in 0 to 6. If the 1st falls two days after the
        // first weekday, lead is 2 and day 10 sits in cell 11.
        int lead = (ColorUtils.toCalendarDayOfWeek(today.withDayOfMonth(1).getDayOfWeek()) - CalActivity.firstDayOfWeek + 7) % 7;
        int cell = lead + today.getDayOfMonth() - 1;
        // Near the bottom right corner of the cell as drawn, inside the grid's padding.
        int padding = (int) (CalActivity.density * 6);
        // The grid inside the padding is 7 columns by 6 rows; x is the right edge of the cell's
        // column and y the bottom of its row, each minus 2 pixels to stay inside the cell.
        float x = padding + (cell % 7 + 1) * (month.getWidth() - 2 * padding) / 7f - 2, y = padding + (cell / 7 + 1) * (month.getHeight() - 2 * padding) / 6f - 2;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart make a plain tap.
        month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        DayEventsDialogFragment popup = (DayEventsDialogFragment) a.getSupportFragmentManager().findFragmentByTag("daydlg");
        ListView rows = (ListView) popup.getView().findViewById(R.id.day_list);
        StringBuilder texts = new StringBuilder();
        // Rows are built through the adapter for every position, so rows not on screen are counted
        // too.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            texts.append(Start.texts(rows.getAdapter().getView(i, null, rows)));
        assertTrue(texts.toString(), texts.toString().contains("Team meeting") && texts.toString().contains("Dentist"));
        // The popup's window is given an explicit positive width.
        assertTrue(popup.getDialog().getWindow().getAttributes().width > 0);
        popup.dismiss();

        t = SystemClock.uptimeMillis();
        // Only a DOWN is sent this time, with no UP, and settle() follows it.
        month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        settle();
        Intent editor = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(EventEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("mode", -1));
        // Long press gives editor mode 1 and a start at noon of that day, as a UTC millis value.
        assertEquals(today.toDateTimeAtStartOfDay(DateTimeZone.UTC).plusHours(12).getMillis(), editor.getLongExtra("dfrom", 0));
    }

    /**
     * Walks back at most six days to the week's first day as set in CalActivity.
     */
    private static LocalDate weekStart(LocalDate day) {
        while (ColorUtils.toCalendarDayOfWeek(day.getDayOfWeek()) != CalActivity.firstDayOfWeek) day = day.minusDays(1);
        return day;
    }

    private void weekShowsEventsAndSwipes(boolean agenda) {
        startOn("4", agenda);
        CalActivity a = launch(app);
        String week = Start.texts(a.findViewById(R.id.week_central_fragment));
        assertTrue(week, week.contains("Team meeting") && week.contains("Conference") && !week.contains("null"));
        if (!agenda) assertTaskTitleShows(a.findViewById(R.id.week_central_fragment));
        // The start of the week shown at launch, used to check the selected day and the swipe.
        LocalDate before = weekStart(new LocalDate(CalActivity.currentDate.getMillis(), DateTimeZone.UTC));
        if (agenda) {
            // An event a sync adds this week shows at once.
            ContentValues lunch = new ContentValues();
            lunch.put("calendar_id", Seed.calendarIds.get(0));
            lunch.put("title", "Lunch");
            // The device's default zone, so the local noon and 13:00 below land in today's view.
            lunch.put("eventTimezone", java.util.TimeZone.getDefault().getID());
            lunch.put("dtstart", new LocalDate().toDateTimeAtStartOfDay().plusHours(12).getMillis());
            lunch.put("dtend", new LocalDate().toDateTimeAtStartOfDay().plusHours(13).getMillis());
            app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, lunch);
            settle();
            // listed is used because this style shows its items in a list that may not have every
            // row on screen.
            week = listed(a.findViewById(R.id.week_central_fragment));
            assertTrue(week, week.contains("Lunch") && week.contains("Water the plants"));
        } else {
            // A tap just inside the last day's column selects that day.
            View grid = a.findViewById(R.id.week_central_fragment);
            View column = grid.findViewById(R.id.daypane7);
            int[] at = new int[2], origin = new int[2];
            column.getLocationInWindow(at);
            // The difference between the column's and the grid's window positions gives the
            // column's origin in grid coordinates; 2 pixels are added to land just inside it.
            grid.getLocationInWindow(origin);
            long t = SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] - origin[0] + 2, at[1] - origin[1] + 2, 0));
            // The DOWN is followed by a CANCEL rather than an UP.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, at[0] - origin[0] + 2, at[1] - origin[1] + 2, 0));
            // The seventh column is six days after the week's start.
            assertEquals(before.plusDays(6), new LocalDate(CalActivity.currentDate.getMillis(), DateTimeZone.UTC));
        }
        swipeUp(a.findViewById(R.id.fragment_week_pager));
        // One swipe up moves exactly one week forward.
        assertEquals(before.plusWeeks(1), weekStart(new LocalDate(CalActivity.currentDate.getMillis(), DateTimeZone.UTC)));
        // The page moved on to the week after shows that week's events: each week holds one Yoga.
        View after = a.findViewById(R.id.week_top_fragment);
        // Both the plain texts and the list rows are read, so either week style is covered.
        String next = Start.texts(after) + listed(after);
        assertTrue(next, next.contains("Yoga"));
    }

    @Test
    public void weekViewAgendaStyle() {
        weekShowsEventsAndSwipes(true);
    }

    @Test
    public void weekViewAnalogStyle() {
        weekShowsEventsAndSwipes(false);
    }
}
