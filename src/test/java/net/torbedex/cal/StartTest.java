package net.torbedex.cal;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("w", false).commit();
        ContentValues cal = new ContentValues();
        cal.put("account_name", "me@example.com");
        cal.put("account_type", "com.google");
        cal.put("calendar_displayName", "Work");
        cal.put("ownerAccount", "me@example.com");
        cal.put("calendar_access_level", 700);
        cal.put("calendar_color", 0xFF4285F4);
        Uri calUri = app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cal);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, CalActivity.class);
        ActivityController<CalActivity> c = Robolectric.buildActivity(CalActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        assertNotNull(c.get().findViewById(R.id.pager));
    }
}
