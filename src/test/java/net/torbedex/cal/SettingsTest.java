/*
 * Exercises the Settings screen and what it feeds back into the app: preference changes reaching
 * the main screen and new events, the time-zone dialog, the theme picker's split between free and
 * premium users, the Pro purchase screen and the premium check at start. Each test seeds a device,
 * launches the main screen through MainScreenTest helpers, walks to Settings from the drawer and
 * drives the PreferenceFragment's screen directly. Dialogs are found through the support fragment
 * manager by tag, and their listeners are called directly instead of through touches. The static
 * screen and settings helpers are also used by QuickAddTest.
 */
package net.torbedex.cal;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.provider.CalendarContract;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import net.torbedex.cal.billing.BillingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.TimeZone;

import host.Seed;

import static net.torbedex.cal.MainScreenTest.clickDrawerRow;
import static net.torbedex.cal.MainScreenTest.launch;
import static net.torbedex.cal.MainScreenTest.next;
import static net.torbedex.cal.MainScreenTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings, themes, the Pro screen and the start's licence and purchase checks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts from the same seeded device; no purchase is owned unless a test calls
        // ownForTest first.
        Seed.device(app, false);
    }

    @After
    public void close() {
        new MainScreenTest().close();
    }

    static PreferenceScreen screen(SettingsActivity s) {
        // The preference fragment is looked up through the framework FragmentManager in
        // R.id.container, while the dialogs later come from the support manager.
        return ((PreferenceFragment) s.getFragmentManager().findFragmentById(R.id.container)).getPreferenceScreen();
    }

    static SettingsActivity settings(CalActivity a) {
        clickDrawerRow(a, "Settings");
        return next(a, SettingsActivity.class);
    }

    @Test
    public void changedSettingsChangeTheMainScreen() {
        CalActivity a = launch(app);
        SettingsActivity s = settings(a);
        PreferenceScreen prefs = screen(s);
        ((ListPreference) prefs.findPreference("g")).setValue("2");
        ((ListPreference) prefs.findPreference("j")).setValue("10");
        ((ListPreference) prefs.findPreference("a")).setValue("4");
        // A default reminder of 2 hours, picked with reminders still off, switches them on.
        prefs.findPreference("n").performClick(prefs);
        // The reminder picker is a DialogFragment tagged remdialog, and its view is looked up only
        // after settle().
        settle();
        View picker = ((DialogFragment) s.getSupportFragmentManager().findFragmentByTag("remdialog")).getView();
        // The listeners are called directly with the new value as the third argument: the unit
        // picker goes to index 1, then the quantity to 2, and the pair is stored as the string
        // "120", so that unit counts 60 minutes each.
        Shadows.shadowOf((NumberPicker) picker.findViewById(R.id.unit)).getOnValueChangeListener().onValueChange(null, 0, 1);
        Shadows.shadowOf((NumberPicker) picker.findViewById(R.id.quantity)).getOnValueChangeListener().onValueChange(null, 0, 2);
        picker.findViewById(R.id.done_button).performClick();
        settle();
        // Checkbox "11" was never clicked; the reminder choice ticked it.
        assertTrue(((CheckBoxPreference) prefs.findPreference("11")).isChecked());
        assertEquals("120", PreferenceManager.getDefaultSharedPreferences(app).getString("n", ""));
        s.onBackPressed();
        // Robolectric does not route the result back by itself, so the main activity is handed the
        // intent it started and the result code that Settings set when going back.
        Shadows.shadowOf(a).receiveResult(Shadows.shadowOf(a).getNextStartedActivityForResult().intent,
                Shadows.shadowOf(s).getResultCode(), null);
        settle();
        // The month's weekday header now starts on Monday and the day runs from 10:00.
        LinearLayout header = (LinearLayout) MainScreenTest.running.get().findViewById(R.id.title);
        // days_of_week is indexed by day, so charAt(1) is the letter one step after the string's
        // first.
        assertEquals(String.valueOf(app.getString(R.string.days_of_week).charAt(1)), ((TextView) header.getChildAt(0)).getText().toString());
        // dayStartHour is a static field of CalActivity, read straight from there.
        assertEquals(10, CalActivity.dayStartHour);
        // A new event from the FAB carries the default reminder.
        CalActivity main = MainScreenTest.running.get();
        main.findViewById(R.id.fab).performClick();
        EventEditActivity e = Robolectric.buildActivity(EventEditActivity.class,
                Shadows.shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) e.findViewById(R.id.title)).setText("Reminded");
        e.findViewById(R.id.ok).performClick();
        // The subselect ties the reminder to the event by its title, so only the event saved here
        // matches.
        Cursor reminder = app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, new String[]{"minutes"},
                "event_id=(SELECT _id FROM Events WHERE title=?)", new String[]{"Reminded"}, null);
        assertTrue(reminder.moveToFirst());
        assertEquals(120, reminder.getInt(0));
        // The old activity is taken down completely so that the new launch starts from the stored
        // preferences alone.
        MainScreenTest.running.pause().stop().destroy();
        CalActivity again = launch(app);
        View pager = again.findViewById(R.id.pager);
        // scrollX divided by the page width gives the page index: at 2 * width scrolled, that is
        // page 2.
        assertEquals(2, pager.getScrollX() / pager.getWidth());
    }

    @Test
    public void timeZonePickerSetsTheAppsZone() {
        CalActivity a = launch(app);
        clickDrawerRow(a, "Settings");
        // Built by hand rather than through next() so the controller is kept, and the activity can
        // be recreated later in the test.
        org.robolectric.android.controller.ActivityController<SettingsActivity> shown = Robolectric.buildActivity(SettingsActivity.class,
                Shadows.shadowOf(a).getNextStartedActivity()).setup();
        SettingsActivity s = shown.get();
        PreferenceScreen prefs = screen(s);
        prefs.findPreference("r").performClick(prefs);
        settle();
        AlertDialog zones = (AlertDialog) ((DialogFragment) s.getSupportFragmentManager().findFragmentByTag("tzdialog")).getDialog();
        // The list position is taken as the zone's index in TimeZone.getAvailableIDs(), so the
        // click lands on that zone only while the dialog lists zones in that order.
        int tokyo = java.util.Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Asia/Tokyo");
        zones.getListView().performItemClick(null, tokyo, tokyo);
        settle();
        // The choice reaches both the static CalActivity.timeZone and the stored preference "s".
        assertEquals("Asia/Tokyo", CalActivity.timeZone.getID());
        assertEquals("Asia/Tokyo", PreferenceManager.getDefaultSharedPreferences(app).getString("s", ""));
        // Turned before going back, the screen still reports the change.
        shown.recreate();
        // Back is pressed on the recreated instance, which must still set RESULT_OK.
        shown.get().onBackPressed();
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(shown.get()).getResultCode());
    }

    /**
     * Calls the grid's item listener directly with a null view, using the position as the id as
     * well.
     */
    private static void pickTheme(ThemePickerActivity picker, int position) {
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        AdapterView.OnItemClickListener click = grid.getOnItemClickListener();
        click.onItemClick(grid, null, position, position);
        settle();
    }

    @Test
    public void freeUserThemesAndTheProScreen() {
        CalActivity a = launch(app);
        assertFalse(LicenseCheckTask.isPremium(a));
        // The default of true passed here means the false seen must have been stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("18", true));
        SettingsActivity s = settings(a);
        PreferenceScreen prefs = screen(s);
        prefs.findPreference("29").performClick(prefs);
        ThemePickerActivity picker = next(s, ThemePickerActivity.class);
        // For a free user position 3 is not applied; the picker starts the purchase screen
        // instead.
        pickTheme(picker, 3);
        assertEquals(PurchaseActivity.class.getName(), Shadows.shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        pickTheme(picker, 1);
        // The default -1 makes the assertion fail if nothing was stored under "29".
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("29", -1));
        // Applying a theme finishes the picker.
        assertTrue(picker.isFinishing());

        clickDrawerRow(a, "Upgrade to Pro");
        PurchaseActivity pro = next(a, PurchaseActivity.class);
        Button buy = (Button) pro.findViewById(R.id.button);
        // The button text is passed as the failure message, so a wrong label shows in the report.
        assertTrue(buy.getText().toString(), buy.getText().toString().contains("$1.99"));
        buy.performClick();
        settle();
        // No billing service answers in the test, so the click ends with this label and the user
        // stays free.
        assertEquals("Billing unavailable", buy.getText().toString());
        assertFalse(LicenseCheckTask.isPremium(pro));
    }

    @Test
    public void ownedPremiumMakesTheUserProAtStart() {
        // Marked owned before launch, so the premium check at start already sees it.
        BillingHelper.ownForTest("premium");
        CalActivity a = launch(app);
        assertTrue(LicenseCheckTask.isPremium(a));
        // A premium user's drawer shows the Pro label in square brackets.
        assertTrue(MainScreenTest.drawer(a).contains("[" + a.getString(R.string.iab_pro_version) + "]"));
        SettingsActivity s = settings(a);
        PreferenceScreen prefs = screen(s);
        prefs.findPreference("29").performClick(prefs);
        ThemePickerActivity picker = next(s, ThemePickerActivity.class);
        pickTheme(picker, 3);
        // For a premium user the same position 3 that opened the purchase screen for a free user
        // is stored.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("29", -1));
    }
}
