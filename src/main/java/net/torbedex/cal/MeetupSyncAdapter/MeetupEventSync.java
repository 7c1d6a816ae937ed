/*
 * Copies the member's Meetup events with RSVP "yes" or "maybe" into one device calendar through
 * the CalendarContract provider. onPerformSync gets the stored token, makes sure the calendar
 * exists and sets a removal mark in SYNC_DATA2 on all of its events. It then calls syncRsvps once
 * per RSVP status, and syncRsvps hands each event to upsertEvent. upsertEvent inserts or updates
 * the row, or clears only the mark when the server copy is not newer. Rows still marked at the end
 * were not written by this pass and are deleted. calendarId is shared between all of these steps.
 */
package net.torbedex.cal.MeetupSyncAdapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.TimeZone;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.EventEditActivity;
import net.torbedex.cal.OAuth2Authenticator.AccountAuthenticator;
import net.torbedex.cal.OAuth2Authenticator.ServerAuth;
import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.sync.AbstractCalSyncAdapter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetupEventSync extends AbstractCalSyncAdapter {

  public MeetupEventSync(final Context context, final boolean autoInitialize) {
    super(context, autoInitialize);
  }

  @Override
  protected String getAccountType() {
    // This string selects both the stored token and the server that ServerAuth requests go to.
    return "net.torbedex.cal.meetup";
  }

  @Override
  protected String getLogTag() {
    return "MeetupSyncadapter";
  }

  @Override
  public void onPerformSync(
    final Account account,
    final Bundle extras,
    final String authority,
    final ContentProviderClient provider,
    final SyncResult syncResult
  ) {
    Log.e(getLogTag(), "started");
    // The token is looked up for the account built from getAccountType(), not for the account
    // passed in. Without a token the sync returns before anything is changed.
    final String token = AccountAuthenticator.getStoredToken(getContext(), AccountAuthenticator.accountFor(getAccountType()));
    if (token == null) {
      return;
    }

    final ContentResolver resolver = getContext().getContentResolver();
    // The calendar label defaults to the account name. It is replaced by the member's "name" when
    // /members/self returns an object, and a JSON error keeps the default.
    String accountLabel = account.name;
    try {
      final JSONObject member = ServerAuth.requestJson(
        getContext(),
        getAccountType(),
        "/members/self",
        null
      );
      if (member != null) {
        accountLabel = member.getString("name");
      }
    } catch (JSONException e) {
    }

    // Settings are loaded here if they are not yet present, before any event is processed.
    if (CalActivity.prefs == null) {
      CalActivity.loadSettingsAndSync(getContext(), getContext().getContentResolver());
    }

    // Every query, update, insert and delete in this sync goes through this URI, built from the
    // account's name and type.
    final Uri eventUri = ColorUtils.addSyncAdapterParams(
      CalendarContract.Events.CONTENT_URI,
      account.name,
      account.type
    );
    try {
      // ensureCalendar is called before any selection that filters on calendarId.
      ensureCalendar(resolver, account, accountLabel, token);

      // mark all events; the ones seen during this sync get the mark cleared
      ContentValues values = new ContentValues();
      values.put(CalendarContract.Events.SYNC_DATA2, 1);
      resolver.update(eventUri, values, "calendar_id=" + calendarId, null);

      // Attended events are stored as busy and tentative ones as free. The "yes" pass runs first,
      // so an event returned by both passes is written by it, and the "maybe" pass then finds it
      // not newer and only clears its mark.
      syncRsvps(resolver, eventUri, "yes", CalendarContract.Events.AVAILABILITY_BUSY);
      syncRsvps(resolver, eventUri, "maybe", CalendarContract.Events.AVAILABILITY_FREE);

      // any events from before that weren't seen are removed
      resolver.delete(
        eventUri,
        "calendar_id=" + calendarId
        + " AND " + CalendarContract.Events.SYNC_DATA2 + " IS NOT NULL",
        null);
    } catch (Exception e) {
      // Errors from any step above end up here, including a failed RSVP pass. Only the message is
      // logged, nothing is written to syncResult, and the method returns normally.
      final String message = e.getMessage();
      if (message != null) {
        Log.e(getLogTag(), message);
      }
    }
  }

  /**
   * Requests /2/events in pages of 20 for one RSVP status, limited to a window of twelve months on
   * each side of now. Each result goes to upsertEvent with the given availability. A null response
   * or a JSON error at page level becomes an IllegalStateException, which stops the pass and skips
   * the delete in onPerformSync.
   */
  private void syncRsvps(
    final ContentResolver resolver,
    final Uri eventUri,
    final String rsvp,
    final int availability) {
    try {
      // offset goes up by one per request and is compared with a page count, so it counts pages of
      // 20, not single events.
      for (int offset = 0; ; ++offset) {
        final JSONObject events = ServerAuth.requestJson(
          getContext(),
          getAccountType(),
          "/2/events",
          new String[]{
            "only=id,name,time,duration,venue,description,event_url,updated,utc_offset",
            "status=upcoming,past,proposed,suggested,draft",
            "time=-12m,12m",
            "rsvp=" + rsvp,
            "member_id=self",
            "page=20",
            "offset=" + offset
          });

        if (events == null) {
          throw new IllegalStateException("request failed: rsvp=" + rsvp);
        }

        // A failed request or a malformed page ends the sync before the delete, so no event is
        // removed for it. An event lacking a required field is skipped.
        final int totalCount = events.getJSONObject("meta").getInt("total_count");
        // Integer division plus one gives, for a total_count of 45, 2 + 1 = 3 pages, so offsets 0,
        // 1 and 2 are fetched. For 40 it also gives 3, and the last page asked for is empty.
        final int pages = (totalCount / 20) + 1;

        final JSONArray eventList = events.getJSONArray("results");

        // An event that throws JSONException is skipped, and the rest of the page and any later
        // pages are still processed.
        for (int idx = 0; idx < eventList.length(); ++idx) {
          try {
            upsertEvent(resolver, eventUri, eventList.getJSONObject(idx), availability);
          } catch (JSONException e) {
          }
        }
        // The loop ends after the page whose offset is pages - 1. For 3 pages that is offset 2.
        if (offset + 1 >= pages) {
          break;
        }
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Writes one server event into the calendar, or returns early when it has no time or falls
   * outside about a year of now. A skipped event keeps its removal mark and is deleted at the end
   * of the sync. Provider errors are logged and reported here instead of reaching the caller.
   */
  private void upsertEvent(
    final ContentResolver resolver,
    final Uri eventUri,
    final JSONObject event,
    final int availability) throws JSONException {
    // id, event_url and updated are required; if any is missing, the exception leaves this method
    // and the event is skipped.
    final String syncId = event.getString("id");
    // A missing name or description is stored as an empty string.
    String title = "";
    try {
      title = event.getString("name");
    } catch (JSONException e) {
    }
    String description = "";
    try {
      description = event.getString("description");
    } catch (JSONException e) {
    }
    final String eventUrl = event.getString("event_url");

    final DateTime start;
    try {
      // Event times are read as epoch milliseconds in UTC.
      start = new DateTime(event.getLong("time"), DateTimeZone.UTC);
    } catch (JSONException e) {
      // Some items do not have time information, skip them
      return;
    }

    Duration duration;
    try {
      duration = new Duration(event.getLong("duration"));
    } catch (JSONException e) {
      // Event without a duration defaults to 3 hours
      duration = new Duration(3 * DateUtils.HOUR_IN_MILLIS);
    }
    // With no duration the end is start plus 10,800,000 ms, which is three hours.
    final DateTime end = start.plus(duration);

    // only events within about a year of now are kept
    final long now = System.currentTimeMillis();
    // The window is 364 days each way. An event is kept if any part of it, from start to end,
    // falls inside that window.
    final long year = 364 * DateUtils.DAY_IN_MILLIS;
    if (end.getMillis() < now - year || start.getMillis() > now + year) {
      return;
    }

    String timeZone;
    try {
      // TimeZone.getAvailableIDs matches by raw offset in milliseconds and the first matching ID
      // is used. When there is no match or no utc_offset, the app's timezone is used.
      final String[] options = TimeZone.getAvailableIDs((int) event.getLong("utc_offset"));
      if (options == null || options.length <= 0) {
        timeZone = CalActivity.timeZone.getID();
      } else {
        timeZone = options[0];
      }
    } catch (JSONException e) {
      timeZone = CalActivity.timeZone.getID();
    }

    JSONObject venue = null;
    try {
      venue = event.getJSONObject("venue");
    } catch (JSONException e) {
    }

    // A missing "updated" throws here, after all the checks above, so the event is skipped.
    final DateTime updated = new DateTime(
      event.getLong("updated"),
      DateTimeZone.UTC
    );

    Cursor cursor = null;
    try {
      // The row is found by the server ID, only within this calendar.
      cursor = resolver.query(
        eventUri,
        EventEditActivity.EVENT_PROJECTION,
        "calendar_id=" + calendarId
        + " AND " + CalendarContract.Events._SYNC_ID + "=?",
        new String[]{syncId},
        null);

      final boolean insert;
      // A null cursor is treated like no match, so the event is inserted.
      if (cursor == null || !cursor.moveToFirst()) {
        insert = true;
      } else {
        insert = false;
        // Column 29 of EVENT_PROJECTION is compared with the server's updated time. When the
        // server copy is not newer, the stored row is kept and only its mark is removed.
        final long synced = cursor.getLong(29);
        if (updated.getMillis() <= synced) {
          // unchanged since the last sync, only clear the removal mark
          ContentValues values = new ContentValues();
          values.putNull(CalendarContract.Events.SYNC_DATA2);
          resolver.update(
            eventUri,
            values,
            CalendarContract.Events._SYNC_ID + "=?",
            new String[]{syncId}
          );
          return;
        }
      }

      final ContentValues values = new ContentValues();
      values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
      // DIRTY is set to 0 so that the row written from the server is not left marked as changed on
      // the device.
      values.put(CalendarContract.Events.DIRTY, 0);
      if (insert) {
        // _SYNC_ID is set only on insert, because an update already selects the row by that value.
        values.put(CalendarContract.Events._SYNC_ID, syncId);
      }
      values.put(CalendarContract.Events.TITLE, title);
      values.put(CalendarContract.Events.DESCRIPTION, description);
      values.put(CalendarContract.Events.SYNC_DATA3, eventUrl);
      values.put(CalendarContract.Events.DTSTART, start.getMillis());
      values.put(CalendarContract.Events.DTEND, end.getMillis());
      values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
      // The server's updated time, in milliseconds, is kept in SYNC_DATA1.
      values.put(CalendarContract.Events.SYNC_DATA1, updated.getMillis());
      values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);

      values.put(CalendarContract.Events.AVAILABILITY, availability);
      // Clearing the mark as part of the same write keeps the row safe from the delete at the end
      // of the sync. If the write fails, the mark stays.
      values.putNull(CalendarContract.Events.SYNC_DATA2);
      // Without a venue, no location columns are put, so an update keeps whatever location the row
      // already had.
      if (venue != null) {
        putLocation(values, venue);
      }

      if (insert) {
        resolver.insert(eventUri, values);
      } else {
        resolver.update(
          eventUri,
          values,
          CalendarContract.Events._SYNC_ID + "=?",
          new String[]{syncId}
        );
      }
    } catch (Exception e) {
      final String message = e.getMessage();
      if (message != null) {
        Log.e(getLogTag(), message);
      }
      // The exception is also sent to Crashlytics. The cursor is still closed in finally.
      Crashlytics.logException(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Builds EVENT_LOCATION from the venue's name, followed by address lines, "city, state", country
   * and phone, each on its own line. Parts are added only after a non-empty name, so a venue
   * without a name gives no location text. Coordinates are stored only when both are present.
   */
  void putLocation(final ContentValues values, final JSONObject venue) {
    String location = "";
    try {
      location = venue.getString("name");
    } catch (JSONException e) {
    }
    // POSITIVE_INFINITY marks a coordinate that is absent from the venue.
    double longitude = Double.POSITIVE_INFINITY;
    try {
      longitude = venue.getDouble("lon");
    } catch (JSONException e) {
    }
    double latitude = Double.POSITIVE_INFINITY;
    try {
      latitude = venue.getDouble("lat");
    } catch (JSONException e) {
    }
    String part = "";
    try {
      part = venue.getString("address_1");
    } catch (JSONException e) {
    }
    // address_1 is checked only for empty text. The later parts also skip the literal text "null".
    if (!location.isEmpty() && !part.isEmpty()) {
      location += "\n" + part;
    }
    try {
      part = venue.getString("address_2");
      if (!location.isEmpty()
          && null != part && !part.isEmpty() && !part.equals("null")) {
        location += "\n" + part;
      }
    } catch (JSONException e) {
    }
    try {
      part = venue.getString("address_3");
      if (!location.isEmpty()
          && null != part && !part.isEmpty() && !part.equals("null")) {
        location += "\n" + part;
      }
    } catch (JSONException e) {
    }
    try {
      part = venue.getString("city");
      if (!location.isEmpty()
          && null != part && !part.isEmpty() && !part.equals("null")) {
        location += "\n" + part;
        // state is read only after a city has been added, and it follows the city after a comma.
        part = venue.getString("state");
        if (!location.isEmpty()
            && null != part && !part.isEmpty() && !part.equals("null")) {
          location += ", " + part;
        }
      }
    } catch (JSONException e) {
    }
    try {
      part = venue.getString("country");
      if (!location.isEmpty()
          && null != part && !part.isEmpty() && !part.equals("null")) {
        location += "\n" + part;
      }
    } catch (JSONException e) {
    }
    try {
      part = venue.getString("phone");
      if (!location.isEmpty()
          && null != part && !part.isEmpty() && !part.equals("null")) {
        location += "\n" + part;
      }
    } catch (JSONException e) {
    }
    // For example, name N, address_1 A, city C and state S give "N\nA\nC, S".
    if (!location.isEmpty()) {
      values.put(CalendarContract.Events.EVENT_LOCATION, location);
    }
    // Latitude goes to SYNC_DATA4 and longitude to SYNC_DATA5, and only when both are present.
    if (latitude != Double.POSITIVE_INFINITY
        && longitude != Double.POSITIVE_INFINITY) {
      values.put(CalendarContract.Events.SYNC_DATA4, latitude);
      values.put(CalendarContract.Events.SYNC_DATA5, longitude);
    }
  }
}
