/*
 * Mirrors the Facebook events of the signed-in user into one local calendar through the calendar
 * provider. onPerformSync reads the profile id, marks every row of the calendar dirty, then calls
 * fetchEventPages for four RSVP types. Each page goes through processEvents to upsertEvent, which
 * either clears the dirty flag of an unchanged row or fetches the full event and writes it with
 * DIRTY 0. Rows still dirty at the end are deleted unless requestFailed was set. Every Graph
 * request runs with executeAndWait, and its callback passes results back through the fields
 * userId, accountName, pagingCursor and requestFailed, which later steps then read.
 */
package net.torbedex.cal.FacebookSyncAdapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.TimeZone;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.EventEditActivity;
import net.torbedex.cal.SettingsFragment;
import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.sync.AbstractCalSyncAdapter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookEventSync extends AbstractCalSyncAdapter {

    /**
     * Starts each sync as the Android account name and is replaced by the profile name when the me
     * request returns one; ensureCalendar receives whichever value it holds.
     */
    String accountName;
    /**
     * Profile id set by the me request callback and used as the path prefix of every event list
     * request.
     */
    String userId;

	public FacebookEventSync(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	protected String getAccountType() {
		return "net.torbedex.cal.facebook";
	}

	@Override
	protected String getLogTag() {
		return "FacebookSyncAdapter";
	}
	
	@Override
	public void onPerformSync(final Account account, Bundle extras,
			String authority, final ContentProviderClient provider,
			final SyncResult syncResult) {
        // Without a stored access token the sync returns before touching the calendar, so no rows
        // are marked dirty or deleted.
        if (SettingsFragment.getFacebookAccessToken() == null){
            return;
        }
        Log.e(getLogTag(), "started");

        // All reads and writes in this sync go through the context's content resolver.
        ContentResolver resolver = getContext().getContentResolver();

        this.accountName = account.name;
        try {
            // The callback runs before executeAndWait returns, which is why userId can be checked
            // right after the call. It leaves both fields unchanged when the response carries an
            // error or lacks name or id.
            GraphRequest getMe = GraphRequest.newMeRequest(SettingsFragment.getFacebookAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                            if (response.getError() != null) {
                                return;
                            } else {
                                try {
                                    accountName = jsonObject.getString("name");
                                    userId = jsonObject.getString("id");
                                } catch (JSONException e){
                                    return;
                                }
                            }
                        }
                    });
            Bundle args = new Bundle();
            // Asks only for the two profile fields the callback reads.
            args.putString("fields", "id,name");
            getMe.setParameters(args);
            // Without the profile no event can be asked for, so nothing is marked or deleted.
            if (getMe.executeAndWait().getError() != null || userId == null)
                return;
            // Cleared only once the profile is known and before any list or detail request can set
            // it again. Because the flag is a field on an adapter that the sync service keeps for
            // the whole process, it would otherwise carry a failure over from an earlier run.
            requestFailed = false;

            // Loads the app settings through CalActivity when its static prefs are still null,
            // before the calendar is ensured.
            if (CalActivity.prefs == null) {
                CalActivity.loadSettingsAndSync(getContext(), getContext().getContentResolver());
            }

            ensureCalendar(resolver, account, accountName, null);
            // Every event read and write below uses this URI, which carries the account name and
            // type through ColorUtils.addSyncAdapterParams.
            Uri calendarUri = ColorUtils.addSyncAdapterParams(Events.CONTENT_URI,
                    account.name, account.type);

            // mark all events dirty; those still dirty after the fetch are deleted
            ContentValues values = new ContentValues();
            values.put(Events.DIRTY, 1);
            resolver.update(calendarUri, values, Events.CALENDAR_ID + "=" + calendarId, null);

            // Each RSVP type is paged to the end before the next starts. Each call begins with
            // pagingCursor null, because the loop in fetchEventPages only stops once it is null.
            // An event listed under two types is handled twice; the second time it may match the
            // cached status and update time and then only be marked synced.
            fetchEventPages(account, resolver, calendarUri, "attending");
            fetchEventPages(account, resolver, calendarUri, "created");
            fetchEventPages(account, resolver, calendarUri, "maybe");
            fetchEventPages(account, resolver, calendarUri, "not_replied");

            // Every row not confirmed or rewritten in this run is deleted here. That includes
            // events outside the one-year window, malformed entries and events missing an id or
            // start time. If a request failed, or an exception is thrown earlier, this line is
            // skipped and the rows stay marked dirty until a later sync completes.
            if (!requestFailed)
                resolver.delete(calendarUri, Events.CALENDAR_ID + "=" + calendarId + " AND " + Events.DIRTY + "=1",
                        null);
        } catch (Exception e) {
            // The exception is logged when it carries a message and is reported to Crashlytics,
            // and the method then returns normally.
            String str = e.getMessage();
            if (str != null)
                Log.e(getLogTag(), str);
            Crashlytics.logException(e);
        }
    }

    /**
     * Cursor of the next page, written by the list callback and read by the loop in
     * fetchEventPages; null means there is no further page.
     */
    String pagingCursor;

    /** Set when a list or detail request of this sync fails, which keeps the final delete from running. */
    boolean requestFailed;

    private void fetchEventPages(final Account account, final ContentResolver resolver,
                                 final Uri calendarUri, final String status) {
        // The first request of a type goes out without an after parameter because pagingCursor is
        // null on entry; each later request asks for the page after the stored cursor.
        do {
            GraphRequest eventsQuery = GraphRequest.newGraphPathRequest(SettingsFragment.getFacebookAccessToken(),
                    userId + "/events",
                    new GraphRequest.Callback() {

                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() != null) {
                                // A failed page ends the paging for this RSVP type.
                                pagingCursor = null;
                                requestFailed = true;
                                return;
                            } else {
                                JSONObject jsonObject = response.getJSONObject();
                                try {
                                    // A response without a data array counts as a failed request,
                                    // which ends the paging and blocks the delete.
                                    JSONArray events = jsonObject.getJSONArray("data");
                                    // Entries are written before the next cursor is read, so one
                                    // page is fully processed, including a detail request per
                                    // changed event, before the next page is requested.
                                    processEvents(account, events, resolver, calendarUri);
                                    try {
                                        JSONObject paging = jsonObject.getJSONObject("paging").getJSONObject("cursors");
                                        // When the response has no paging.cursors.after value, the
                                        // loop ends after this page.
                                        pagingCursor = paging.getString("after");
                                    } catch (JSONException e) {
                                        // no paging cursor
                                        pagingCursor = null;
                                    }
                                } catch (JSONException e) {
                                    pagingCursor = null;
                                    requestFailed = true;
                                    String str = e.getMessage();
                                    if (str != null)
                                        Log.e(getLogTag(), str);
                                    Crashlytics.logException(e);
                                }
                            }
                        }
                    });

            Bundle params = new Bundle();
            params.putString("type", status);
            // upsertEvent reads only these four fields from a list entry; everything else comes
            // from the per-event detail request.
            params.putString("fields", "id,updated_time,start_time,rsvp_status");
            if (pagingCursor != null)
                params.putString("after", pagingCursor);
            eventsQuery.setParameters(params);
            // Blocks until the callback has set pagingCursor, which the while condition then
            // reads.
            eventsQuery.executeAndWait();
        } while (pagingCursor != null);
    }

    private void processEvents(Account account, JSONArray events, ContentResolver resolver, Uri calendarUri) {
        // An entry that is not a JSON object is reported and skipped, and the loop continues with
        // the next index.
        for (int i = 0; i < events.length(); i++) {
            try {
                JSONObject event = events.getJSONObject(i);
                upsertEvent(account, event, resolver, calendarUri);
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }
    }

    private void upsertEvent(final Account account, JSONObject event,
                             final ContentResolver resolver, final Uri calendarUri){
        Cursor cursor = null;
        try{
            // The window spans one year on either side of the moment of this call, so an event
            // starting 13 months ago or 13 months ahead is left before any lookup and its row, if
            // any, stays dirty.
            DateTime now = new DateTime();
            DateTime intervalStart = now.minusYears(1);
            DateTime intervalEnd = now.plusYears(1);

            DateTime startTime;
            try {
                // The string is parsed as an ISO date-time. An unparsable value throws
                // IllegalArgumentException, which is not a JSONException, so it reaches the outer
                // catch and is logged there without setting requestFailed.
                startTime = new DateTime(event.getString("start_time"));
                // skip events outside the query window
                if (startTime.isBefore(intervalStart) || startTime.isAfter(intervalEnd))
                    return;
            } catch (JSONException e) {
                // no start time
                return;
            }

            String id;
            try {
                id = event.getString("id");
            } catch (JSONException e) {
                // no id
                return;
            }

            DateTime lastUpdate;
            try {
                lastUpdate = new DateTime(event.getString("updated_time"));
            } catch (JSONException e) {
                // A missing update time becomes epoch 0, so any cached update time of zero or more
                // counts as current.
                lastUpdate = new DateTime(0L);
            }

            final DateTime lastUpdated = new DateTime(lastUpdate);

            String status = "";
            try {
                status = event.getString("rsvp_status");
            } catch (JSONException e) {

            }
            // Maps the RSVP to the digit stored in SYNC_DATA6 and compared with the cached value:
            // attending 1, declined 2, not_replied 3, and anything else, including unsure or a
            // missing field left as the empty string, 4. Every branch yields a digit, so the later
            // Integer.parseInt calls on status cannot fail.
            switch (status) {
                case "attending":
                    status = "1";
                    break;
                case "not_replied":
                    status = "3";
                    break;
                case "declined":
                    status = "2";
                    break;
                case "unsure":
                default:
                    status = "4";
                    break;
            }

            // look up the event by its sync id
            cursor = resolver.query(calendarUri, EventEditActivity.EVENT_PROJECTION,
                    Events.CALENDAR_ID + '=' + calendarId + " AND " +
                            Events._SYNC_ID + "=?", new String[]{id}, null);
            // When a row is found, isNew becomes false and rowId holds column 0 of the first
            // match. That _id is used by markEventSynced and by the later update. The Graph id is
            // bound as a selection argument, not concatenated.
            boolean isNew = true;
            long rowId = 0;
            if (cursor != null && cursor.moveToFirst()) {
                rowId = cursor.getLong(0);
                isNew = false;
                // If cached RSVP isn't null, rsvp hasn't changed, and the cached
                // update time isn't older than the remote one, there's no reason
                // to sync the current event.
                try {
                    // Columns 34 and 29 are compared as the cached status digit and the cached
                    // update time in milliseconds, the forms written to SYNC_DATA6 and SYNC_DATA1
                    // below. For example, a cached 1 with status 1 and a cached 5000 against a
                    // remote 4000 skips the detail request, while a remote 6000 refetches the
                    // event.
                    if (!cursor.isNull(34) &&
                            Integer.parseInt(cursor.getString(34)) == Integer.parseInt(status) &&
                            !cursor.isNull(29) &&
                            Long.parseLong(cursor.getString(29)) >= lastUpdated.getMillis()) {
                        // Clearing the dirty flag is what saves an unchanged row from the final
                        // delete.
                        markEventSynced(resolver, calendarUri, rowId);
                        return;
                    }
                } catch (NumberFormatException e){
                    // either cached RSVP is wrong or cached updated time is wrong
                    // we should be updating the event.
                }
            }

            // Final copies for the callback, which runs inside executeAndWait below while the
            // cursor is still open.
            final long rowIdFinal = rowId;
            final boolean isNewFinal = isNew;
            final String finalStatus = status;
            final DateTime startTimeFinal = startTime;
            final String idFinal = id;

            // If this request fails, the callback returns without writing. A new event is then not
            // inserted, and an existing one stays dirty; the failure keeps the sync from deleting it.
            GraphRequest getEvent = new GraphRequest(
                    SettingsFragment.getFacebookAccessToken(),
                    '/' + idFinal,
                    null,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() != null) {
                                requestFailed = true;
                                return;
                            } else {
                                // Infinity marks missing coordinates and is stored as is in
                                // SYNC_DATA4 and SYNC_DATA5 when the place has no latitude or
                                // longitude.
                                double lat = Double.POSITIVE_INFINITY;
                                double lng = Double.POSITIVE_INFINITY;
                                JSONObject jsonObject = response.getJSONObject();
                                // Missing text fields fall back to empty strings, so the values
                                // below never hold null for title, location, description,
                                // organizer or ticket link.
                                String name = "";
                                try {
                                    name = jsonObject.getString("name");
                                } catch (JSONException ignored) {}
                                DateTime endTime;
                                try {
                                    endTime = new DateTime(jsonObject.getString("end_time"));
                                } catch (JSONException e){
                                    // A missing end time gives a zero-length event that ends at
                                    // its start.
                                    endTime = startTimeFinal;
                                }
                                DateTimeZone timeZone;
                                try {
                                    // java.util.TimeZone maps an unknown id to GMT instead of
                                    // failing, so only a missing field falls back to the start
                                    // time's zone.
                                    TimeZone tz = TimeZone.getTimeZone(jsonObject.getString("timezone"));
                                    timeZone = DateTimeZone.forTimeZone(tz);
                                } catch (JSONException e) {
                                    timeZone = startTimeFinal.getZone();
                                }

                                String place = "";
                                try {
                                    // A place without a location object keeps just its name, since
                                    // all six parts are cleared in that case.
                                    JSONObject placeObj = jsonObject.getJSONObject("place");
                                    place = "";
                                    try {
                                        place = placeObj.getString("name");
                                    } catch (JSONException ignored){}
                                    // Address parts in joining order: 0 location name, 1 street, 2
                                    // city, 3 region, 4 state, 5 country.
                                    String[] location = new String[6];
                                    try {
                                        JSONObject locObj = placeObj.getJSONObject("location");
                                        try {
                                            location[2] = locObj.getString("city");
                                        } catch (JSONException e){
                                            location[2] = null;
                                        }
                                        try {
                                            location[5] = locObj.getString("country");
                                        } catch (JSONException e){
                                            location[5] = null;
                                        }
                                        try {
                                            location[0] = locObj.getString("name");
                                        } catch (JSONException e){
                                            location[0] = null;
                                        }
                                        try {
                                            location[3] = locObj.getString("region");
                                        } catch (JSONException e){
                                            location[3] = null;
                                        }
                                        try {
                                            location[4] = locObj.getString("state");
                                        } catch (JSONException e){
                                            location[4] = null;
                                        }
                                        try {
                                            location[1] = locObj.getString("street");
                                        } catch (JSONException e){
                                            location[1] = null;
                                        }
                                        try {
                                            lat = locObj.getDouble("latitude");
                                        } catch (JSONException ignored) {}
                                        try {
                                            lng = locObj.getDouble("longitude");
                                        } catch (JSONException ignored) {}
                                    } catch (JSONException e) {
                                        for (int i = 0; i < location.length; i++)
                                            location[i] = null;
                                    }
                                    // join the address parts, breaking the line after name, street and region
                                    boolean breakLine = false;
                                    // Parts are joined with spaces, and a line break follows the
                                    // place name or part 0, the street and the region. Example:
                                    // place Hall, street Main St, city Town, country Land; i 0
                                    // sets the break, i 1 appends a line break and Main St and
                                    // sets it again, i 2 appends a line break and Town, i 5
                                    // appends a space and Land.
                                    for (int i = 0; i < location.length; i++) {
                                        if (!TextUtils.isEmpty(location[i])) {
                                            if (!place.isEmpty()) {
                                                if (breakLine)
                                                    place += "\n" + location[i];
                                                else
                                                    place += " " + location[i];
                                                breakLine = false;
                                            } else
                                                place = location[i];
                                            if (i == 1 || i == 3)
                                                breakLine = true;
                                        }
                                        // Setting the break after position 0 whenever place is
                                        // non-empty also covers a place name with no location
                                        // name, so the street still starts a new line.
                                        if (i == 0 && !place.isEmpty())
                                            breakLine = true;
                                    }
                                } catch (JSONException e) {}

                                String description = "";
                                try {
                                    description = jsonObject.getString("description");
                                } catch (JSONException ignored) {}

                                String organizer = "";
                                try {
                                    JSONObject owner = jsonObject.getJSONObject("owner");
                                    try {
                                        organizer = owner.getString("name");
                                    } catch (JSONException ignored) {}
                                } catch (JSONException ignored) {}

                                boolean canAdmin = false;
                                try {
                                    canAdmin = jsonObject.getBoolean("is_viewer_admin");
                                } catch (JSONException ignored) {}

                                boolean isCanceled = false;
                                try {
                                    isCanceled = jsonObject.getBoolean(
                                            "is_canceled");
                                } catch (JSONException ignored) {}

                                // Each count defaults to zero when absent; all five are stored
                                // together as one JSON object in SYNC_DATA2.
                                long attendingCount = 0;
                                try {
                                    attendingCount = jsonObject.getLong(
                                            "attending_count");
                                } catch (JSONException ignored) {}
                                long declinedCount = 0;
                                try {
                                    declinedCount = jsonObject.getLong(
                                            "declined_count");
                                } catch (JSONException ignored) {}
                                long interested = 0;
                                try {
                                    interested = jsonObject.getLong(
                                            "interested_count");
                                } catch (JSONException ignored) {}
                                long maybe = 0;
                                try {
                                    maybe = jsonObject.getLong(
                                            "maybe_count");
                                } catch (JSONException ignored) {}
                                long noReply = 0;
                                try {
                                    noReply = jsonObject.getLong(
                                            "noreply_count");
                                } catch (JSONException ignored) {}

                                String ticketUri = "";
                                try {
                                    ticketUri = jsonObject.getString(
                                            "ticket_uri");
                                } catch (JSONException ignored) {}

                                final ContentValues eventValues = new ContentValues();
                                eventValues.put(Events.CALENDAR_ID, calendarId);
                                // DIRTY 0 lets the row survive the final delete of this sync.
                                eventValues.put(Events.DIRTY, 0);
                                eventValues.put(Events._SYNC_ID, idFinal);
                                eventValues.put(Events.DTSTART, startTimeFinal.getMillis());
                                eventValues.put(Events.DTEND, endTime.getMillis());
                                eventValues.put(Events.TITLE, name);
                                // The remote update time in milliseconds, read back on the next
                                // sync to decide whether the detail request can be skipped.
                                eventValues.put(Events.SYNC_DATA1, lastUpdated.getMillis());
                                eventValues.put(Events.EVENT_TIMEZONE, timeZone.getID());
                                eventValues.put(Events.EVENT_LOCATION, place);
                                eventValues.put(Events.DESCRIPTION, description);
                                eventValues.put(Events.ORGANIZER, organizer);
                                eventValues.put(Events.STATUS, isCanceled ? Events.STATUS_CANCELED :
                                        Events.STATUS_CONFIRMED);
                                // If building the JSON fails, SYNC_DATA2 is left out of the
                                // values.
                                try {
                                    JSONObject attData = new JSONObject();
                                    attData.put("attending_count", attendingCount);
                                    attData.put("declined_count", declinedCount);
                                    attData.put("interested_count", interested);
                                    attData.put("maybe_count", maybe);
                                    attData.put("noreply_count", noReply);
                                    eventValues.put(Events.SYNC_DATA2, attData.toString());
                                } catch (JSONException ignored) {}
                                eventValues.put(Events.SYNC_DATA3, ticketUri);
                                eventValues.put(Events.SYNC_DATA4, lat);
                                eventValues.put(Events.SYNC_DATA5, lng);

                                // For events the viewer administers, SYNC_DATA6 holds
                                // Integer.MAX_VALUE instead of the RSVP digit, well above the 1 to
                                // 4 range.
                                if (canAdmin)
                                    eventValues.put(Events.SYNC_DATA6, Integer.MAX_VALUE);
                                else
                                    eventValues.put(Events.SYNC_DATA6, Integer.parseInt(finalStatus));

                                // New events are inserted. Existing ones are updated through the
                                // _id found earlier, which overwrites every column set above.
                                if (isNewFinal) {
                                    resolver.insert(calendarUri, eventValues);
                                    Log.e(getLogTag(), "Inserted event " + name);
                                }
                                else {
                                    resolver.update(calendarUri, eventValues, "_id" + '=' + rowIdFinal, null);
                                    Log.e(getLogTag(), "Updated event " + name);
                                }
                            }
                        }
                    });
            Bundle params = new Bundle();
            params.putString("fields", "name,end_time,timezone,place,description,owner,is_viewer_admin," +
                            "is_canceled,attending_count,declined_count,interested_count,maybe_count," +
                            "noreply_count,ticket_uri"
            );
            getEvent.setParameters(params);
            // Blocks until the detail callback has inserted or updated the row, before the cursor
            // is closed in finally.
            getEvent.executeAndWait();
        } catch (Exception e){
            String str = e.getMessage();
            if (str != null)
                Log.e(getLogTag(), str);
            Crashlytics.logException(e);
        } finally {
            // Runs on every path, including the early return after the cursor was opened.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Clears only the dirty flag of one row, selected by _id; eventId arrives boxed from the long
     * rowId.
     */
    void markEventSynced(ContentResolver resolver, Uri calendar,
                         Long eventId) {
        ContentValues cv = new ContentValues();
        cv.put(Events.DIRTY, 0);
        resolver.update(calendar, cv,
                Events._ID + '=' + eventId, null);
    }
}
