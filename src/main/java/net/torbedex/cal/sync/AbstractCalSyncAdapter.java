/*
 * Gives sync adapters one shared way to make sure a local calendar exists for their account type.
 * ensureCalendar looks the calendar up by the subclass's account type and creates it through
 * createCalendar when the lookup returns -1; otherwise it renames the existing one. The resulting
 * id is left in calendarId. Inserts and updates go through a URI marked as coming from a sync
 * adapter for the account. Subclasses supply the log tag and the account type used for the lookup.
 */
package net.torbedex.cal.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.CalendarsActivity;
import net.torbedex.cal.Utils.ColorUtils;

/**
 * Base sync adapter that keeps one local calendar per account type.
 */

public abstract class AbstractCalSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Id of this adapter's calendar, set by ensureCalendar and null until that runs.
     */
    protected Long calendarId;

    public AbstractCalSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    protected final void ensureCalendar(ContentResolver resolver, Account account, String name,
                                        String ownerName) {
        try {
            // The lookup is keyed on getAccountType(), which is matched against ACCOUNT_TYPE.
            calendarId = findCalendarId(resolver, getAccountType());
            // findCalendarId signals that no calendar exists with -1, and the Long is unboxed for
            // this comparison.
            if (calendarId == -1) {
                // A new calendar gets null as owner account, so createCalendar leaves CAL_SYNC10
                // unset.
                calendarId = createCalendar(getContext(), resolver, account, name, null);
                Log.e(getLogTag(), getAccountType() + " calendar created.");
            } else {
                Uri asSync = ColorUtils.addSyncAdapterParams(CalendarContract.Calendars.CONTENT_URI,
                        account.name, account.type);
                ContentValues v = new ContentValues();
                v.put(CalendarContract.Calendars.ACCOUNT_NAME, account.name);
                v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
                // The update matches on account type alone, so it renames every calendar row of
                // that type, not only the one with calendarId.
                resolver.update(asSync, v, CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
                        new String[]{account.type});
            }
        } catch (SecurityException | NullPointerException e) {
            String logMessage = e.getMessage();
            if (logMessage != null) Log.e(getLogTag(), logMessage);
        }
    }

    protected abstract String getLogTag();

    protected abstract String getAccountType();

    /**
     * Inserts a visible, syncing calendar and returns its new row id, parsed from the last path
     * segment of the URI the insert returns. Account types outside the five listed throw
     * UnsupportedOperationException before anything is written.
     */
    public static final long createCalendar(Context context, ContentResolver resolver, Account account, String displayName,
                                            String ownerAccount) {
        int access;
        // The three types in the first group get read-only access, and the two in the second get
        // owner access.
        switch (account.type) {
            case "net.torbedex.cal.facebook":
            case "net.torbedex.cal.eventbrite":
            case "net.torbedex.cal.meetup":
                access = CalendarContract.Calendars.CAL_ACCESS_READ;
                break;
            case "net.torbedex.cal.trello":
            case "net.torbedex.cal.evernote":
                access = CalendarContract.Calendars.CAL_ACCESS_OWNER;
                break;
            default:
                throw new UnsupportedOperationException();
        }
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, account.name);
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);
        v.put(CalendarContract.Calendars.NAME, displayName);
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        v.put(CalendarContract.Calendars.CALENDAR_COLOR, CalendarsActivity.getDefaultColor(account.type));
        v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, access);
        v.put(CalendarContract.Calendars.OWNER_ACCOUNT, displayName);
        v.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        v.put(CalendarContract.Calendars.VISIBLE, 1);
        v.put(CalendarContract.Calendars.MAX_REMINDERS, 5);
        v.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, CalActivity.timeZone.getID());
        if (ownerAccount != null) {
            v.put(CalendarContract.Calendars.CAL_SYNC10, ownerAccount);
        }
        // Calendar columns such as ACCOUNT_NAME and ACCOUNT_TYPE can only be written by a sync
        // adapter, so the insert uses the caller-is-sync-adapter URI for this account.
        Uri asSync = ColorUtils.addSyncAdapterParams(CalendarContract.Calendars.CONTENT_URI,
                account.name, account.type);
        long id = Long.parseLong(resolver.insert(asSync, v).getLastPathSegment());
        // The broadcast is sent only after the insert has returned, so receivers can already query
        // the new row.
        context.sendBroadcast(new Intent("net.torbedex.tasks.CAL_CREATED"));
        return id;
    }

    /**
     * Returns the id of the first calendar of the given account type, or -1 if
     * there is none or the query fails.
     */
    public static final long findCalendarId(ContentResolver resolver, String type) {
        long id = -1;
        Cursor cursor = null;
        try {
            // Only column 0 of the projection is read, and only from the first matching row; any
            // further calendars of that type are ignored.
            cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, CalActivity.calendarProjection,
                    CalendarContract.Calendars.ACCOUNT_TYPE + "=?", new String[]{type}, null);
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } catch (Exception e) {
        } catch (Throwable e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return id;
    }
}
