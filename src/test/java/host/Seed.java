package host;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The device's data: grants the app its permissions, adds the calendars' accounts, installs the
 * tasks app and fills the provider stand-ins from stubs/seed/calendar.json, with days counted
 * from today.
 */
public class Seed {
    public static final List<Long> calendarIds = new ArrayList<>();
    public static final List<Long> eventIds = new ArrayList<>();
    public static final List<Long> taskIds = new ArrayList<>();

    public static void device(Application app, boolean firstRun) throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // A device where this version ran before: the tutorial and its release notes were seen.
        if (!firstRun) PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("w", false)
                .putInt("CURREL", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
        calendarIds.clear();
        eventIds.clear();
        taskIds.clear();
        PackageInfo tasksApp = new PackageInfo();
        tasksApp.packageName = "net.torbedex.tasks";
        tasksApp.versionCode = 1018090014;
        tasksApp.applicationInfo = new ApplicationInfo();
        tasksApp.applicationInfo.packageName = tasksApp.packageName;
        Shadows.shadowOf(app.getPackageManager()).installPackage(tasksApp);
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed/calendar.json")), "UTF-8"));
        ContentResolver resolver = app.getContentResolver();
        JSONArray calendars = seed.getJSONArray("calendars");
        for (int i = 0; i < calendars.length(); i++) {
            JSONObject c = calendars.getJSONObject(i);
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = c.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, c.get(key).toString());
            }
            calendarIds.add(insert(resolver, CalendarContract.Calendars.CONTENT_URI, values));
            if (!"LOCAL".equals(c.getString("account_type")))
                Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account(c.getString("account_name"), c.getString("account_type")));
        }
        JSONArray events = seed.getJSONArray("events");
        LocalDate today = new LocalDate();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("calendar_id", calendarIds.get(e.getInt("calendar")));
            values.put("title", e.getString("title"));
            if (e.has("location")) values.put("eventLocation", e.getString("location"));
            if (e.has("_sync_id")) values.put("_sync_id", e.getString("_sync_id"));
            LocalDate day = today.plusDays(e.getInt("day"));
            boolean allDay = e.optBoolean("allDay");
            long start = allDay ? day.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis()
                    : day.toDateTime(LocalTime.parse(e.getString("time"))).getMillis();
            long length = allDay ? e.getInt("days") * 86400000L : e.getInt("minutes") * 60000L;
            values.put("dtstart", start);
            values.put("allDay", allDay ? 1 : 0);
            values.put("eventTimezone", allDay ? "UTC" : DateTimeZone.getDefault().getID());
            if (e.has("rrule")) {
                values.put("rrule", e.getString("rrule"));
                values.put("duration", "P" + length / 1000 + "S");
            } else {
                values.put("dtend", start + length);
            }
            eventIds.add(insert(resolver, CalendarContract.Events.CONTENT_URI, values));
        }
        JSONArray contacts = seed.getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject c = contacts.getJSONObject(i);
            String[][] rows = {{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "email"},
                    {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "phone"},
                    {ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "address"}};
            for (String[] row : rows) {
                if (!c.has(row[1])) continue;
                ContentValues values = new ContentValues();
                values.put("contact_id", i + 1);
                values.put("display_name", c.getString("name"));
                values.put("mimetype", row[0]);
                values.put("data1", c.getString(row[1]));
                values.put("data2", 1);
                // An email row's own display name (Email.DISPLAY_NAME is data4).
                if (row[1].equals("email")) values.put("data4", c.getString("name"));
                resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }
        JSONArray tasks = seed.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("list_id", 1);
            values.put("position", String.format("%020d", (i + 1) * 1000000000L));
            values.put("title", t.getString("title"));
            // Due times are wall-clock times labelled UTC; an untimed task is due at midnight.
            LocalDate day = today.plusDays(t.getInt("day"));
            values.put("timed", t.has("time") ? 1 : 0);
            values.put("due", (t.has("time") ? day.toLocalDateTime(LocalTime.parse(t.getString("time")))
                    : day.toLocalDateTime(LocalTime.MIDNIGHT)).toDateTime(DateTimeZone.UTC).getMillis());
            // "{weekday}" in a rule stands for the due day's weekday, e.g. "TU".
            if (t.has("rrule"))
                values.put("rrule", t.getString("rrule").replace("{weekday}", day.dayOfWeek().getAsShortText(java.util.Locale.ENGLISH).substring(0, 2).toUpperCase()));
            taskIds.add(Long.parseLong(resolver.insert(Uri.parse("content://" + TasksProvider.AUTHORITY + "/tasks"), values).getLastPathSegment()));
        }
    }

    private static long insert(ContentResolver resolver, Uri uri, ContentValues values) {
        Uri syncAdapter = uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
        return Long.parseLong(resolver.insert(syncAdapter, values).getLastPathSegment());
    }
}
