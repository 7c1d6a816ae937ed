package net.torbedex.cal;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("a", view).putBoolean("19", agendaWeek).commit();
    }

    /** A finger moving up by half the view's height from its left edge, three quarters down. */
    static void swipeUp(View v) {
        long t = SystemClock.uptimeMillis();
        float x = 1, y = v.getHeight() * 0.75f, dx = 0, dy = -v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && Start.texts(root).contains(text)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /** A timed task's title shows in its list's colour, which is opaque. */
    private static void assertTaskTitleShows(View view) {
        assertEquals(255, android.graphics.Color.alpha(find(view, TaskCheckBox.class, "Call the plumber").getCurrentTextColor()));
    }

    private Cursor task(long id) {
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

        long dueBefore = task(Seed.taskIds.get(1)).getLong(1);
        find(a.findViewById(R.id.day_central_fragment), TaskCheckBox.class, "Call the plumber").performClick();
        find(a.findViewById(R.id.day_central_fragment), TaskCheckBox.class, "Water the plants").performClick();
        settle();
        assertEquals(1, task(Seed.taskIds.get(0)).getInt(0));
        Cursor weekly = task(Seed.taskIds.get(1));
        assertEquals(0, weekly.getInt(0));
        assertEquals(dueBefore + 7 * 86400000L, weekly.getLong(1));

        swipeUp(a.findViewById(R.id.fragment_day_pager));
        assertEquals(new LocalDate().plusDays(1), new LocalDate(CalActivity.currentDate.getMillis(), DateTimeZone.UTC));
        String next = Start.texts(a.findViewById(R.id.pager));
        assertTrue(next, next.contains("Conference") && !next.contains("null"));
    }

    @Test
    public void monthlyTaskOnThe31stMovesToTheNextMonthsDueDay() {
        LocalDate due = new LocalDate();
        while (due.getDayOfMonth() != 31) due = due.plusDays(1);
        ContentValues task = new ContentValues();
        task.put("list_id", 1);
        task.put("title", "Report");
        task.put("position", "00000000009000000000");
        task.put("due", due.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis());
        task.put("rrule", "FREQ=MONTHLY;BYMONTHDAY=31");
        long id = ContentUris.parseId(app.getContentResolver().insert(Uri.parse("content://net.torbedex.tasks.tasks.provider/tasks"), task));
        // Opened on the due day, as a calendar intent with that Julian day does.
        Intent day = new Intent(Intent.ACTION_VIEW).setClass(app, CalActivity.class)
                .putExtra("dayjulian", DateTimeUtils.toJulianDayNumber(due.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis()));
        find(MainScreenTest.start(day).findViewById(R.id.day_central_fragment), TaskCheckBox.class, "Report").performClick();
        settle();
        LocalDate next = due.plusDays(1);
        while (next.getDayOfMonth() != 31) next = next.plusDays(1);
        assertEquals(next.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis(), task(id).getLong(1));
    }

    @Test
    public void monthViewTapShowsDayAndLongPressStartsEditor() {
        // The phone layout shows a tapped day's events in a popup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("1", false).commit();
        CalActivity a = launch(app);
        View month = a.findViewById(R.id.month_central_fragment);
        LocalDate today = new LocalDate();
        int lead = (ColorUtils.nextDayOfWeek(today.withDayOfMonth(1).getDayOfWeek()) - CalActivity.firstDayOfWeek + 7) % 7;
        int cell = lead + today.getDayOfMonth() - 1;
        int padding = 2 * (int) (CalActivity.density * 6);
        float x = (cell % 7 + 0.5f) * (month.getWidth() - padding) / 7, y = (cell / 7 + 0.5f) * (month.getHeight() - padding) / 6;
        long t = SystemClock.uptimeMillis();
        month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        DayEventsDialogFragment popup = (DayEventsDialogFragment) a.getSupportFragmentManager().findFragmentByTag("daydlg");
        ListView rows = (ListView) popup.getView().findViewById(R.id.day_list);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            texts.append(Start.texts(rows.getAdapter().getView(i, null, rows)));
        assertTrue(texts.toString(), texts.toString().contains("Team meeting") && texts.toString().contains("Dentist"));
        popup.dismiss();

        t = SystemClock.uptimeMillis();
        month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        settle();
        Intent editor = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(EventEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("mode", -1));
        assertEquals(today.toDateTimeAtStartOfDay(DateTimeZone.UTC).plusHours(12).getMillis(), editor.getLongExtra("dfrom", 0));
    }

    private static LocalDate weekStart(LocalDate day) {
        while (ColorUtils.nextDayOfWeek(day.getDayOfWeek()) != CalActivity.firstDayOfWeek) day = day.minusDays(1);
        return day;
    }

    private void weekShowsEventsAndSwipes(boolean agenda) {
        startOn("4", agenda);
        CalActivity a = launch(app);
        String week = Start.texts(a.findViewById(R.id.week_central_fragment));
        assertTrue(week, week.contains("Team meeting") && week.contains("Conference") && !week.contains("null"));
        if (!agenda) assertTaskTitleShows(a.findViewById(R.id.week_central_fragment));
        LocalDate before = weekStart(new LocalDate(CalActivity.currentDate.getMillis(), DateTimeZone.UTC));
        swipeUp(a.findViewById(R.id.fragment_week_pager));
        assertEquals(before.plusWeeks(1), weekStart(new LocalDate(CalActivity.currentDate.getMillis(), DateTimeZone.UTC)));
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
