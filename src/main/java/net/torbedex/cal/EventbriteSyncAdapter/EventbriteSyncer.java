/*
 * Syncs the user's events from a remote JSON event API into one calendar using a mark-and-sweep
 * scheme. onPerformSync first flags every event row of the calendar in SYNC_DATA2, then pulls
 * bookmarked events, owned events and events referenced by orders through paginated requests.
 * upsertEvent writes or refreshes one event keyed by its remote id and clears its flag, calling
 * addVenueLocation when the event has a venue. A final delete removes every row still flagged, so
 * events the server no longer returns disappear; that sweep only runs when every earlier step
 * finishes without throwing.
 */
package net.torbedex.cal.EventbriteSyncAdapter;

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
import android.text.format.DateUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.EventEditActivity;
import net.torbedex.cal.OAuth2Authenticator.AccountAuthenticator;
import net.torbedex.cal.OAuth2Authenticator.ServerAuth;
import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.sync.AbstractCalSyncAdapter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventbriteSyncer extends AbstractCalSyncAdapter {
    public EventbriteSyncer(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    protected String getAccountType() {
        // This type string is also used to look up the stored token and is passed to every
        // ServerAuth request in this class.
        return "net.torbedex.cal.eventbrite";
    }

    @Override
    protected String getLogTag() {
        return "EventbriteSyncadapter";
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Log.e(getLogTag(), "started");

        // With no stored token the whole sync is skipped: nothing is marked, fetched or deleted.
        String token = AccountAuthenticator.getStoredToken(getContext(), AccountAuthenticator.accountFor(getAccountType()));
        if (token != null) {
            ContentResolver resolver = getContext().getContentResolver();
            // fetch the current user name
            String userIdentifier = account.name;
            try {
                // A null response or a missing "name" field leaves the account name as the
                // identifier passed to ensureCalendar.
                JSONObject response = ServerAuth.requestJson(getContext(), getAccountType(), "/users/me", null);
                if (response != null) {
                    userIdentifier = response.getString("name");
                }
            } catch (JSONException e) {
                // keep the account name
            }

            if (CalActivity.prefs == null)
                CalActivity.loadSettingsAndSync(getContext(), getContext().getContentResolver());

            // Every query, update, insert and delete below goes through this URI, built from the
            // account name and type.
            Uri calendarUri = ColorUtils.addSyncAdapterParams(Events.CONTENT_URI, account.name, account.type);

            try  {
                ensureCalendar(resolver, account, userIdentifier, token);

                // Mark phase: every event of the calendar gets SYNC_DATA2 = 1; upsertEvent clears
                // it for each event it refreshes or confirms unchanged.
                ContentValues markEventsAsDeleted = new ContentValues();
                markEventsAsDeleted.put(Events.SYNC_DATA2, 1);
                // This must run before the fetch passes; marking afterwards would flag the freshly
                // written events and the sweep would delete them.
                resolver.update(calendarUri, markEventsAsDeleted, Events.CALENDAR_ID + "=" + calendarId, null);

                // sync bookmarked events and owned events
                syncEventPages(resolver, calendarUri, "/users/me/bookmarks", Events.AVAILABILITY_FREE);
                // Each pass looks rows up by remote id, so an event returned by several passes
                // stays a single row.
                syncEventPages(resolver, calendarUri, "/users/me/owned_events", Events.AVAILABILITY_BUSY);

                syncOrders(resolver, calendarUri);

                // remove all events that were not refreshed by this sync
                resolver.delete(calendarUri, Events.CALENDAR_ID + "=" + calendarId + " AND " + Events.SYNC_DATA2 + " IS NOT NULL", null);
            }
            catch (Exception ex) {
                // Any failure, including the IllegalStateException from a failed page request,
                // lands here before the sweep, so stale rows keep flag 1 and survive until a later
                // sync completes.
                String message = ex.getMessage();
                if (message != null)
                    Log.e(getLogTag(), message);
            }
        }
    }

    /**
     * Pages are 1-based and fetched until page_count. The do/while always fetches page 1, even
     * when page_count is 0. Malformed JSON stops the remaining pages, but events already written
     * stay. A failed request (null response) ends the sync before its final delete.
     */
    private void syncEventPages(ContentResolver resolver, Uri calendarUri, String path, int availability) {
        try {
            int currentPage = 1;
            int maxPages;
            do {
                // Example: with page_count 3 the loop requests page=1, page=2 and page=3, then
                // stops when currentPage becomes 4.
                JSONObject response = ServerAuth.requestJson(getContext(), getAccountType(), path, new String[]{"page=" + currentPage});
                if (response == null)
                    throw new IllegalStateException("request failed: " + path);

                // A response without pagination or events throws JSONException, which ends this
                // pass but not the sync.
                maxPages = response.getJSONObject("pagination").getInt("page_count");
                JSONArray events = response.getJSONArray("events");
                for (int i = 0 ; i < events.length() ; ++i) {
                    // JSONExceptions that upsertEvent throws for required fields also reach the
                    // catch below and skip the rest of the pages.
                    upsertEvent(resolver, calendarUri, events.getJSONObject(i), availability);
                }

                ++currentPage;
            } while (currentPage <= maxPages);
        }
        catch (JSONException ex) {
            // do nothing
        }
    }

    private void syncOrders(ContentResolver resolver, Uri calendarUri) {
        try {
            int currentPage = 1;
            int maxPages;
            do {
                // Same paging as syncEventPages, but each entry is an order that refers to an
                // event by id.
                JSONObject response = ServerAuth.requestJson(getContext(), getAccountType(), "/users/me/orders", new String[]{"page=" + currentPage});
                if (response == null)
                    throw new IllegalStateException("request failed: /users/me/orders");

                maxPages = response.getJSONObject("pagination").getInt("page_count");
                JSONArray orderEvents = response.getJSONArray("orders");
                for (int i = 0 ; i < orderEvents.length() ; ++i) {
                    JSONObject orderJson = orderEvents.getJSONObject(i);
                    // An event in several orders is fetched once per order but still stored as one
                    // row.
                    long id = orderJson.getLong("event_id");
                    syncEvent(resolver, calendarUri, id);
                }

                ++currentPage;
            } while (currentPage <= maxPages);
        }
        catch (JSONException ex) {
            // do nothing
        }
    }

    private void syncEvent(ContentResolver resolver, Uri calendarUri, long eventId) throws JSONException {
        // Unlike page requests, a null response here is skipped quietly; that event keeps its flag
        // and the sweep removes it.
        JSONObject obj = ServerAuth.requestJson(getContext(), getAccountType(), "/events/" + eventId, null);
        if (obj != null)
            upsertEvent(resolver, calendarUri, obj, Events.AVAILABILITY_BUSY);
    }

    private void upsertEvent(ContentResolver resolver, Uri calendarUri, JSONObject obj, int availability) throws JSONException {
        // id, name.text, url, start, end, status and changed are read outside the try below, so a
        // missing one throws to the paging loop; a missing description only leaves "".
        long id = obj.getLong("id");
        String title = obj.getJSONObject("name").getString("text");
        String description = "";
        try {
            description = obj.getJSONObject("description").getString("html");
        }
        catch (JSONException ex) {
            // do nothing
        }
        String url = obj.getString("url");
        EventTime start = parseTimeRange(obj, "start");
        // Window example: an event that ended 400 days ago or starts 365 days ahead is skipped;
        // one that started 400 days ago but ends tomorrow is kept, since only the end is checked
        // against the past bound.
        EventTime end = parseTimeRange(obj, "end");

        // only keep events within a window of 364 days before and after today
        long now = System.currentTimeMillis();

        // Skipped events keep their delete flag, so the final sweep removes them.
        if (end.getTime() < now - 364 * DateUtils.DAY_IN_MILLIS || start.getTime() > now + 364 * DateUtils.DAY_IN_MILLIS)
            return;

        // Only the exact string "canceled" gives STATUS_CANCELED; every other status is stored as
        // confirmed.
        boolean canceled = TextUtils.equals(obj.getString("status"), "canceled");
        int status = canceled ? Events.STATUS_CANCELED : Events.STATUS_CONFIRMED;

        Long venueId = null;
        try {
            // A missing or non-numeric venue_id leaves venueId null, so no venue request is made.
            venueId = obj.getLong("venue_id");
        }
        catch (JSONException ex) {
            // no venue
        }

        // The change time is parsed in UTC; its millis are stored in SYNC_DATA1 and compared with
        // the stored value on later syncs.
        DateTime changed = new DateTime(obj.getString("changed"), DateTimeZone.UTC);

        Cursor existEvents = null;
        try {
            // lookup existing entry; if it is unchanged only clear its delete flag
            boolean eventExists = false;
            // Only the first matching row is read; the remote id is compared as a quoted string.
            existEvents = resolver.query(calendarUri, EventEditActivity.EVENT_PROJECTION,
                    Events.CALENDAR_ID + "=" + calendarId + " AND " + Events._SYNC_ID + "='" + id + "'", null, null);
            if (existEvents != null && existEvents.moveToFirst()) {
                eventExists = true;
                // stored change time of the event
                long oldChanged = existEvents.getLong(29);
                // Example: stored 1000 and changed 1000 means only the flag is cleared; changed
                // 1001 rewrites the whole row.
                if (changed.getMillis() <= oldChanged) {
                    // event unchanged, just clear the delete flag
                    ContentValues clearDeleteFlag = new ContentValues();
                    clearDeleteFlag.putNull(Events.SYNC_DATA2);
                    resolver.update(calendarUri, clearDeleteFlag, Events._SYNC_ID + "='" + id + "'", null);
                    // The finally block still closes the cursor on this early return.
                    return;
                }
            }

            // The full row sets SYNC_DATA2 to null, so a written event survives the final sweep.
            ContentValues values = new ContentValues();
            values.put(Events.CALENDAR_ID, calendarId);
            values.put(Events.DIRTY, 0); // do not mark dirty
            // _SYNC_ID is written only on insert; an update matches the row by that id instead.
            if (!eventExists)
                values.put(Events._SYNC_ID, id);
            // title and description
            values.put(Events.TITLE, title);
            values.put(Events.DESCRIPTION, description);
            values.put(Events.SYNC_DATA3, url);
            // timestamps
            values.put(Events.DTSTART, start.getTime());
            values.put(Events.DTEND, end.getTime());
            // The start's timezone is used for the whole event; the end's timezone is not stored.
            values.put(Events.EVENT_TIMEZONE, start.getTimezone());
            // entry changed
            values.put(Events.SYNC_DATA1, changed.getMillis());
            values.put(Events.STATUS, status);
            values.put(Events.AVAILABILITY, availability);
            values.putNull(Events.SYNC_DATA2);

            // add venue name and geo position
            if (venueId != null)
                addVenueLocation(values, venueId);

            if (!eventExists) {
                resolver.insert(calendarUri, values);
            }
            else {
                resolver.update(calendarUri, values, Events._SYNC_ID + "=" + id, null);
            }
        }
        catch (Exception ex) {
            // Insert, update and venue errors are logged and reported to Crashlytics but not
            // rethrown, so the sync goes on; a row that was not rewritten keeps its delete flag.
            String message = ex.getMessage();
            if (message != null)
                Log.e(getLogTag(), message);
            Crashlytics.logException(ex);
        }
        finally {
            // Runs on every path, including the early return for unchanged events.
            if (existEvents != null)
                existEvents.close();
        }
    }

    /**
     * Builds a multi-line location from the venue and stores it with the coordinates; the three
     * puts come last, so any JSONException before them leaves values untouched.
     */
    void addVenueLocation(ContentValues values, long venueId) {
        try {
            JSONObject venue = ServerAuth.requestJson(getContext(), getAccountType(), "/venues/" + venueId, null);
            // A failed venue request leaves the event without a location.
            if (venue == null)
                return;

            String address = "";

            try {
                // A missing name leaves address "", and since each append below needs a non-empty
                // address, the stored location is then "".
                address = venue.getString("name");
            } catch (JSONException ex) {
                // Skip empty venue name.
            }

            // longitude, latitude, the address object, address_1 and country are required; a
            // missing one throws to the outer catch and nothing is stored.
            String longitude = venue.getString("longitude");
            String latitude = venue.getString("latitude");
            JSONObject location = venue.getJSONObject("address");
            String address1 = location.getString("address_1");
            if (!address.isEmpty() && !address1.isEmpty())
                address += "\n" + address1;

            try {
                String address2 = location.getString("address_2");
                // The literal string "null" counts as absent, the same as an empty value.
                if (!address.isEmpty() && address2 != null && !address2.isEmpty() && !address2.equals("null"))
                    address += "\n" + address2;
            } catch (JSONException ex) {
                // Skip empty address2.
            }

            try {
                String city = location.getString("city");
                if (!address.isEmpty() && city != null && !city.isEmpty() && !city.equals("null"))
                    address += "\n" + city;
            } catch (JSONException ex) {
                // Skip empty city.
            }

            // Example: name "Hall", address_1 "1 Main St", no address_2, city "Town", country "GB"
            // gives "Hall\n1 Main St\nTown\nGB".
            String country = location.getString("country");
            if (!address.isEmpty() && !country.isEmpty())
                address += "\n" + country;

            values.put(Events.EVENT_LOCATION, address);
            // Latitude and longitude are stored as the strings the server sent, without numeric
            // parsing.
            values.put(Events.SYNC_DATA4, latitude);
            values.put(Events.SYNC_DATA5, longitude);
        }
        catch (JSONException ex) {
            // do nothing
        }
    }

    private EventTime parseTimeRange(JSONObject json, String key) throws JSONException {
        // Reads "timezone" and "utc" under the given key; the utc string is parsed by the Joda
        // DateTime constructor.
        return new EventTime(json.getJSONObject(key).getString("timezone"), new DateTime(json.getJSONObject(key).getString("utc")));
    }

    /**
     * Pairs the event's timezone id with its instant; getTime gives epoch millis for DTSTART and
     * DTEND.
     */
    class EventTime {
        public EventTime(String timeZone, DateTime time) {
            this.timezone = timeZone;
            this.time = time;
        }

        long getTime() { return time.getMillis(); }
        String getTimezone() { return this.timezone; }
        private String timezone;
        private DateTime time;
    }
}
