/*
 * Drives the main calendar screen under Robolectric and provides the static helpers that the other
 * test classes import. launch and start build CalActivity and keep its controller in the shared
 * static field running. settle advances the main looper and draws frames. drawer, title, screen,
 * next and clickDrawerRow read the visible screen or act on it. Each test seeds the device in
 * device, opens the screen through launch, and ends in close. A test that starts the screen twice
 * closes it first, because start replaces the controller without stopping the old one.
 */
package net.torbedex.cal;

import android.accounts.Account;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.torbedex.cal.tutorial.TutorialActivity;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;


import host.Seed;
import host.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;

    /**
     * Seeds the device's calendar content before every test, so each test starts from the same
     * accounts, calendars and events.
     */
    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Seed.device(app, false);
        // The tablet layout lists the chosen day's events under the month.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("1", true).commit();
    }

    /**
     * Holds the controller of the CalActivity last built by start. It is static so that other test
     * classes and settle can reach it. It is null when nothing is running, and settle checks for
     * that before drawing.
     */
    public static ActivityController<CalActivity> running;
    /**
     * Incremented before each clock advance, so the k-th launch moves the clock on by k hours;
     * after three launches the clock has moved 1 + 2 + 3 = 6 hours.
     */
    private static int launches;

    /** Starts CalActivity as the launcher does; the host closes it after the test. */
    public static CalActivity launch(Application app) {
        // Each test starts the clock afresh, but the animation clock may still hold a frame time
        // of an earlier test: the device's clock moves past all of them.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofHours(++launches));
        // The intent has ACTION_MAIN with CATEGORY_LAUNCHER, the same intent a home-screen launch
        // sends, as opposed to the VIEW links the first test also sends.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, CalActivity.class));
    }

    /** Starts CalActivity again within a test, on the same clock. */
    public static CalActivity start(Intent intent) {
        // setup takes the activity through create, start, resume and visible. The new controller
        // overwrites running without stopping any earlier screen.
        running = Robolectric.buildActivity(CalActivity.class, intent).setup();
        // settle runs only after running is set, so its frame drawing reaches the new screen.
        settle();
        return running.get();
    }

    @After
    public void close() {
        // Tears the screen down in lifecycle order. Clearing running makes a second call do
        // nothing, which matters because tests call close themselves and @After calls it again.
        if (running != null) running.pause().stop().destroy();
        running = null;
    }

    /**
     * Lets animations finish and the loaders' background work come back; the screen draws a
     * frame at each step, which moves the scrolling views on.
     */
    public static void settle() {
        // Fifteen rounds of 200 ms each give three seconds of looper time. The real 20 ms sleep
        // lets background threads post results, which later rounds then deliver.
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (running != null) {
                View screen = running.get().getWindow().getDecorView();
                // Math.max(1, …) keeps createBitmap from rejecting a zero width or height before
                // the first layout has run.
                screen.draw(new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888)));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure, because settle declares no checked
                // exceptions.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Joins the Start.texts output of every drawer row into one string, so assertions can look for
     * bracketed labels. Each row is built fresh by the adapter with no view to reuse.
     */
    static String drawer(CalActivity a) {
        ListView drawer = (ListView) a.findViewById(R.id.cal_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            sb.append(Start.texts(drawer.getAdapter().getView(i, null, drawer)));
        return sb.toString();
    }

    static String today() {
        return new org.joda.time.LocalDate().dayOfWeek().getAsText();
    }

    static String title(CalActivity a) {
        return ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * Gives the pager page on screen as the scroll offset in whole widths: a 1080-pixel pager
     * scrolled to 2160 gives page 2.
     */
    private static int screen(CalActivity a) {
        View pager = a.findViewById(R.id.pager);
        return pager.getScrollX() / pager.getWidth();
    }

    /** Starts the activity that the given one asked for. */
    static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // Takes the next intent the shadow recorded and checks its class before building it, so
        // starting the wrong screen fails with a clear message rather than a cast error.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return started;
    }

    /** Opens the drawer and taps a row, as the user does. */
    static void clickDrawerRow(CalActivity a, String label) {
        ((android.support.v4.widget.DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START);
        settle();
        ListView drawer = (ListView) a.findViewById(R.id.cal_list);
        // Rows are built by the adapter rather than read from the list on screen.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            // Matches the label with its brackets, so "Home" does not match a longer row text that
            // contains it.
            if (Start.texts(row).contains("[" + label + "]")) {
                row.findViewById(R.id.body).performClick();
                settle();
                return;
            }
        }
        // Reached only when no row carries the label.
        throw new AssertionError("no drawer row " + label);
    }

    @Test
    public void opensOnSavedViewWithEventsAndCalendars() {
        // The first start after an update from an older version.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("a", "4").putInt("CURREL", 1018000000).commit();
        CalActivity a = launch(app);
        // With "a" set to "4", the screen opens on pager page 2.
        assertEquals(2, screen(a));
        assertTrue(drawer(a), drawer(a).contains("[me@example.com] [Work] [Holidays]"));
        // The first start after the update opens the release notes. Reading the intent consumes
        // it.
        assertEquals(ReleaseNotesActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        close();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, CalActivity.class);
        // A second start with the same preferences starts no other screen, so the release notes
        // appear only once.
        assertEquals(null, Shadows.shadowOf(start(launcher)).getNextStartedActivity());

        // A malformed day link opens the saved view on today.
        close();
        // A VIEW link whose time part is not a number still opens CalActivity on the saved page.
        assertEquals(2, screen(start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/time/tomorrow")).setClass(app, CalActivity.class))));
        // currentDate is read as a UTC local date and compared with today's date.
        assertEquals(new LocalDate(), new LocalDate(CalActivity.currentDate.getMillis(), DateTimeZone.UTC));
    }

    @Test
    public void navigationMovesViewAndTitle() {
        CalActivity a = launch(app);
        String month = title(a);
        assertTrue(Start.texts(a.findViewById(R.id.pager)).contains("[Team meeting]"));
        // Volume down steps the view on by one, which changes the toolbar title. action_today then
        // brings the first title back.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        settle();
        assertFalse(month.equals(title(a)));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_today));
        settle();
        assertEquals(month, title(a));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_goto));
        // Idling the looper commits the "goto" dialog fragment, so its dialog exists before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ((android.support.v4.app.DialogFragment)
                a.getSupportFragmentManager().findFragmentByTag("goto")).getDialog();
        // DatePicker months count from zero, so 2 is March, which the title check then expects.
        picker.updateDate(2031, 2, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(title(a), title(a).startsWith("March 2031"));

        clickDrawerRow(a, "Day");
        // The day view sits on pager page 0.
        assertEquals(0, screen(a));
        View pager = a.findViewById(R.id.pager);
        long t = SystemClock.uptimeMillis();
        // The touch moves from x 900 to x 100 within 100 ms, a fast leftward swipe that moves the
        // pager on to page 1.
        pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 500, 0));
        pager.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 500, 0));
        pager.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500, 0));
        settle();
        assertEquals(1, screen(a));
    }

    @Test
    public void drawerCalendarTapHidesItsEvents() {
        // With "a" set to "1", the day fragment is on screen and lists events with their times.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("a", "1").commit();
        CalActivity a = launch(app);
        String day = Start.texts(a.findViewById(R.id.day_central_fragment));
        assertTrue(day, day.contains("[2:30pm Dentist]") && day.contains("[9:00am Team meeting]"));
        clickDrawerRow(a, "Home");
        day = Start.texts(a.findViewById(R.id.day_central_fragment));
        // Once the Home row is tapped, Dentist drops out of the day view while Team meeting, from
        // another calendar, stays.
        assertTrue(day, !day.contains("Dentist") && day.contains("[9:00am Team meeting]"));
    }

    @Test
    public void syncMenuRequestsCalendarSync() {
        CalActivity a = launch(app);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        // The account must match the seeded Google account by both name and type, because
        // ShadowContentResolver counts requests per account and authority.
        Account account = new Account("me@example.com", "com.google");
        assertTrue(ShadowContentResolver.getStatus(account, CalendarContract.AUTHORITY).syncRequests > 0);
    }

    @Test
    public void firstRunOpensTutorialAndAboutOpens() {
        // Removing "w" makes this launch a first run, which starts TutorialActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("w").commit();
        CalActivity a = launch(app);
        assertEquals(TutorialActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The tutorial intent was already taken off the shadow's queue, so the next started
        // activity is the one the About row opens.
        clickDrawerRow(a, "About");
        assertEquals(AboutActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
