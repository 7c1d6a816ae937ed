package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import net.torbedex.cal.recurrence.DurationValue;
import net.torbedex.cal.recurrence.RecurrenceBuilder;
import net.torbedex.cal.recurrence.RecurrenceCalculator;

import org.joda.time.DateTimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: Calendars, Events, Reminders, Attendees and the CalendarCache kept in SQLite, and Instances
 * by day expanded from each event's recurrence set, in the CalendarCache's "home" zone when it
 * holds one, else in the device's. A sync adapter (caller_is_syncadapter=true) writes rows as
 * given; an app's change marks the event dirty, and an app's delete of a synced event only marks
 * it deleted, as Android does.
 */
public class CalendarProvider extends ContentProvider {
    private static final String[] CALENDAR_COLUMNS = {"account_name", "account_type", "name",
            "calendar_displayName", "calendar_color", "calendar_color_index", "calendar_access_level", "visible",
            "sync_events", "calendar_location", "calendar_timezone", "ownerAccount", "isPrimary",
            "canOrganizerRespond", "canModifyTimeZone", "canPartiallyUpdate", "maxReminders", "allowedReminders",
            "allowedAvailability", "allowedAttendeeTypes", "cal_sync1", "cal_sync2", "cal_sync3", "cal_sync4",
            "cal_sync5", "cal_sync6", "cal_sync7", "cal_sync8", "cal_sync9", "cal_sync10"};
    private static final String[] EVENT_COLUMNS = {"calendar_id", "title", "eventLocation", "description",
            "eventColor", "eventColor_index", "eventStatus", "selfAttendeeStatus", "dtstart", "dtend",
            "eventTimezone", "eventEndTimezone", "duration", "allDay", "accessLevel", "availability", "hasAlarm",
            "hasExtendedProperties", "rrule", "rdate", "exrule", "exdate", "original_id", "original_sync_id",
            "originalInstanceTime", "originalAllDay", "lastDate", "hasAttendeeData", "guestsCanModify",
            "guestsCanInviteOthers", "guestsCanSeeGuests", "organizer", "isOrganizer", "customAppPackage",
            "customAppUri", "uid2445", "sync_data1", "sync_data2", "sync_data3", "sync_data4", "sync_data5",
            "sync_data6", "sync_data7", "sync_data8", "sync_data9", "sync_data10"};
    private static final HashSet<String> INTEGER_COLUMNS = new HashSet<>(Arrays.asList("calendar_color",
            "calendar_access_level", "visible", "sync_events", "isPrimary", "canOrganizerRespond",
            "canModifyTimeZone", "canPartiallyUpdate", "maxReminders", "calendar_id", "eventColor", "eventStatus",
            "selfAttendeeStatus", "dtstart", "dtend", "allDay", "accessLevel", "availability", "hasAlarm",
            "hasExtendedProperties", "original_id", "originalInstanceTime", "originalAllDay", "lastDate",
            "hasAttendeeData", "guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests", "isOrganizer",
            "event_id", "minutes", "method", "attendeeRelationship", "attendeeType", "attendeeStatus", "dirty",
            "deleted"));

    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, INSTANCES_BY_DAY = 5,
            REMINDERS = 6, REMINDER_ID = 7, ATTENDEES = 8, ATTENDEE_ID = 9, PROPERTIES = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/whenbyday/#/#", INSTANCES_BY_DAY);
        MATCHER.addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "reminders/#", REMINDER_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "attendees", ATTENDEES);
        MATCHER.addURI(CalendarContract.AUTHORITY, "attendees/#", ATTENDEE_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "properties", PROPERTIES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The rows live only in memory and are gone when the provider goes, whereas Android's
        // calendar provider keeps them in a database file.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_id TEXT, dirty INTEGER,"
                + " deleted INTEGER DEFAULT 0, " + columns(CALENDAR_COLUMNS) + ")");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_id TEXT, dirty INTEGER,"
                + " deleted INTEGER DEFAULT 0, " + columns(EVENT_COLUMNS) + ")");
        db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER,"
                + " method INTEGER)");
        db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeType INTEGER,"
                + " attendeeStatus INTEGER)");
        db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER,"
                + " end INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)");
        db.execSQL("CREATE TABLE CalendarCache (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("INSERT INTO CalendarCache VALUES ('timezoneType', 'auto'), ('timezoneInstances', NULL)");
        // Events with their calendar's columns, as Android's Events view has them.
        db.execSQL("CREATE VIEW view_events AS SELECT Events.*, " + qualified("Calendars", CALENDAR_COLUMNS)
                + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id");
        return true;
    }

    private static String columns(String[] names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names)
            sb.append(sb.length() == 0 ? "" : ", ").append(name).append(INTEGER_COLUMNS.contains(name) ? " INTEGER" : " TEXT");
        String columns = sb.toString().replace("visible INTEGER", "visible INTEGER DEFAULT 1")
                .replace("sync_events INTEGER", "sync_events INTEGER DEFAULT 1")
                .replace("guestsCanInviteOthers INTEGER", "guestsCanInviteOthers INTEGER DEFAULT 1")
                .replace("guestsCanSeeGuests INTEGER", "guestsCanSeeGuests INTEGER DEFAULT 1");
        // Android's defaults for the event flags.
        for (String flag : new String[]{"selfAttendeeStatus", "eventStatus", "hasAlarm", "hasAttendeeData", "accessLevel",
                "availability", "allDay", "guestsCanModify", "hasExtendedProperties", "isOrganizer"})
            columns = columns.replace(flag + " INTEGER", flag + " INTEGER DEFAULT 0");
        return columns;
    }

    private static String qualified(String table, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names)
            sb.append(sb.length() == 0 ? "" : ", ").append(table).append('.').append(name);
        return sb.toString();
    }

    private static boolean isSyncAdapter(Uri uri) {
        return Boolean.parseBoolean(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
    }

    /** A selection narrowed to one row: "_id=?", whose argument comes first. */
    static String withId(String selection) {
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /** The given values as the first arguments, then the selection's own. */
    static String[] withArgs(String[] selectionArgs, Object... first) {
        List<String> args = new ArrayList<>();
        for (Object value : first) args.add(String.valueOf(value));
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    /** Loaders query from several threads; an Instances query fills and reads the table alone. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case CALENDARS: case CALENDAR_ID: table = "Calendars"; break;
            case EVENTS: case EVENT_ID: table = "view_events"; break;
            case REMINDERS: table = "Reminders"; break;
            case ATTENDEES: table = "Attendees"; break;
            case PROPERTIES: table = "CalendarCache"; break;
            case INSTANCES_BY_DAY:
                List<String> path = uri.getPathSegments();
                long startDay = Long.parseLong(path.get(2)), endDay = Long.parseLong(path.get(3));
                expand(startDay, endDay);
                table = "(SELECT Instances._id AS _id, Instances.event_id AS event_id, begin, end, startDay, endDay,"
                        + " startMinute, endMinute, " + qualified("view_events", EVENT_COLUMNS) + ", "
                        + qualified("view_events", CALENDAR_COLUMNS) + " FROM Instances JOIN view_events"
                        + " ON Instances.event_id = view_events._id WHERE startDay <= ? AND endDay >= ?)";
                selectionArgs = withArgs(selectionArgs, endDay, startDay);
                break;
            // Only the URIs matched above are served, so a query of one reminder or attendee by
            // id, or of instances/when, throws here, while Android's calendar provider answers
            // those URIs.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = db.query(table, projection, withIdOf(uri, selection), withIdOf(uri, selectionArgs), null, null, sortOrder);
        c.getCount();
        c.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return c;
    }

    /** Fills Instances with the occurrences that touch the days from startDay to endDay. */
    private void expand(long startDay, long endDay) {
        // Every by-day query rebuilds Instances from scratch for just its own days, whereas
        // Android's provider keeps an expanded range and extends it as needed.
        db.delete("Instances", null, null);
        // A day more on each side covers every time zone.
        long rangeStart = DateTimeUtils.fromJulianDay(startDay - 1.5);
        long rangeEnd = DateTimeUtils.fromJulianDay(endDay + 1.5);
        HashSet<String> replaced = new HashSet<>();
        Cursor exceptions = db.rawQuery("SELECT original_id, originalInstanceTime FROM Events WHERE original_id IS NOT NULL", null);
        while (exceptions.moveToNext())
            replaced.add(exceptions.getLong(0) + "@" + exceptions.getLong(1));
        exceptions.close();
        Cursor c = db.rawQuery("SELECT _id, dtstart, dtend, duration, allDay, eventTimezone, rrule, rdate, exrule, exdate"
                + " FROM Events WHERE deleted = 0 AND (eventStatus IS NULL OR eventStatus != 2)", null);
        TimeZone local = TimeZone.getDefault();
        Cursor cache = db.rawQuery("SELECT value FROM CalendarCache WHERE key = 'timezoneInstances'"
                + " AND (SELECT value FROM CalendarCache WHERE key = 'timezoneType') = 'home'", null);
        if (cache.moveToFirst() && !cache.isNull(0)) local = TimeZone.getTimeZone(cache.getString(0));
        cache.close();
        RecurrenceCalculator calculator = new RecurrenceCalculator();
        while (c.moveToNext()) {
            long id = c.getLong(0), dtstart = c.getLong(1);
            boolean allDay = c.getInt(4) == 1;
            long length = c.isNull(2) ? durationMillis(c.getString(3)) : c.getLong(2) - dtstart;
            long[] starts = {dtstart};
            if (!c.isNull(6) || !c.isNull(7)) {
                Time time = new Time(allDay || c.isNull(5) ? Time.TIMEZONE_UTC : c.getString(5));
                time.set(dtstart);
                try {
                    starts = calculator.expand(time, new RecurrenceBuilder(c.getString(6), c.getString(7), c.getString(8),
                            c.getString(9)), rangeStart - length, rangeEnd);
                } catch (Exception e) {
                    continue;
                }
            }
            for (long begin : starts)
                if (!replaced.contains(id + "@" + begin) && begin + length >= rangeStart && begin <= rangeEnd)
                    addInstance(id, begin, begin + length, allDay ? TimeZone.getTimeZone("UTC") : local);
        }
        c.close();
    }

    /** All-day times are read in UTC, the others in the instances' zone. */
    private void addInstance(long eventId, long begin, long end, TimeZone zone) {
        long startDay = Time.getJulianDay(begin, zone.getOffset(begin) / 1000);
        long endDay = Time.getJulianDay(end, zone.getOffset(end) / 1000);
        int startMinute = minuteOfDay(begin, zone), endMinute = minuteOfDay(end, zone);
        // An end at midnight belongs to the day before.
        if (endMinute == 0 && endDay > startDay) {
            endDay--;
            endMinute = 24 * 60;
        }
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("begin", begin);
        values.put("end", end);
        values.put("startDay", startDay);
        values.put("endDay", endDay);
        values.put("startMinute", startMinute);
        values.put("endMinute", endMinute);
        db.insert("Instances", null, values);
    }

    private static int minuteOfDay(long millis, TimeZone zone) {
        return (int) Math.floorMod(millis + zone.getOffset(millis), 86400000L) / 60000;
    }

    private static long durationMillis(String duration) {
        DurationValue value = new DurationValue();
        try {
            value.parse(duration);
            return value.getMillis();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        String table;
        switch (MATCHER.match(uri)) {
            case CALENDARS: table = "Calendars"; break;
            // An app's event is stored even without calendar_id, dtstart or eventTimezone, whereas
            // Android's provider rejects such an insert with IllegalArgumentException.
            case EVENTS:
                table = "Events";
                if (!isSyncAdapter(uri)) values.put("dirty", 1);
                break;
            case REMINDERS: table = "Reminders"; break;
            case ATTENDEES: table = "Attendees"; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insert(table, null, values);
        if (table.equals("Reminders"))
            db.execSQL("UPDATE Events SET hasAlarm = 1 WHERE _id = ?", new Object[]{values.getAsLong("event_id")});
        notifyChange(uri);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    /** The table an update or delete URI writes. */
    private static String writable(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS: case CALENDAR_ID: return "Calendars";
            case EVENTS: case EVENT_ID: return "Events";
            case REMINDERS: case REMINDER_ID: return "Reminders";
            case ATTENDEES: case ATTENDEE_ID: return "Attendees";
            case PROPERTIES: return "CalendarCache";
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean namesRow(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDAR_ID: case EVENT_ID: case REMINDER_ID: case ATTENDEE_ID: return true;
            default: return false;
        }
    }

    /** The selection, narrowed to the row a ".../#" URI names. */
    private static String withIdOf(Uri uri, String selection) {
        return namesRow(uri) ? withId(selection) : selection;
    }

    /** The selection's arguments, after the row id a ".../#" URI names. */
    private static String[] withIdOf(Uri uri, String[] selectionArgs) {
        return namesRow(uri) ? withArgs(selectionArgs, ContentUris.parseId(uri)) : selectionArgs;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        values = new ContentValues(values);
        String table = writable(uri);
        if (table.equals("Events") && !isSyncAdapter(uri) && !values.containsKey("dirty")) values.put("dirty", 1);
        int count = db.update(table, values, withIdOf(uri, selection), withIdOf(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = writable(uri);
        if (table.equals("CalendarCache")) throw new IllegalArgumentException("Unknown URI " + uri);
        selection = withIdOf(uri, selection);
        selectionArgs = withIdOf(uri, selectionArgs);
        int count;
        if (table.equals("Events") && !isSyncAdapter(uri)) {
            // A synced event stays, marked deleted, until its sync adapter removes it.
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            count = db.update(table, deleted, TextUtils.isEmpty(selection) ? "_sync_id IS NOT NULL"
                    : "_sync_id IS NOT NULL AND (" + selection + ")", selectionArgs);
            count += db.delete(table, TextUtils.isEmpty(selection) ? "_sync_id IS NULL"
                    : "_sync_id IS NULL AND (" + selection + ")", selectionArgs);
        } else {
            count = db.delete(table, selection, selectionArgs);
        }
        if (table.equals("Calendars"))
            db.execSQL("DELETE FROM Events WHERE calendar_id NOT IN (SELECT _id FROM Calendars)");
        if (table.equals("Calendars") || table.equals("Events")) {
            db.execSQL("DELETE FROM Reminders WHERE event_id NOT IN (SELECT _id FROM Events)");
            db.execSQL("DELETE FROM Attendees WHERE event_id NOT IN (SELECT _id FROM Events)");
        }
        notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null, !isSyncAdapter(uri));
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI, unlike Android's calendar provider, which names one
        // for each of its calendar URIs.
        return null;
    }
}
