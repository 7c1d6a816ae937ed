package net.torbedex.cal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;

import net.torbedex.cal.EventbriteSyncAdapter.EventbriteAuthenticator;
import net.torbedex.cal.EventbriteSyncAdapter.EventbriteSyncService;
import net.torbedex.cal.MeetupSyncAdapter.MeetupSyncService;
import net.torbedex.cal.OAuth2Authenticator.AccountAuthenticator;
import net.torbedex.cal.OAuth2Authenticator.OAuth2AuthCallback;
import net.torbedex.cal.OAuth2Authenticator.OAuth2AuthorizationActivity;
import net.torbedex.cal.billing.BillingHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import host.EventApiServer;
import host.Seed;

import static net.torbedex.cal.MainScreenTest.clickDrawerRow;
import static net.torbedex.cal.MainScreenTest.launch;
import static net.torbedex.cal.MainScreenTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Linking Eventbrite and Meetup accounts and syncing their events from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSyncTest {
    private static final String EVENTBRITE = "net.torbedex.cal.eventbrite", MEETUP = "net.torbedex.cal.meetup";
    private Application app;
    private EventApiServer server;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Seed.device(app, false);
        server = new EventApiServer();
        // This device has no Custom Tabs browser; the tests play the browser's redirect.
        Shadows.shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    @After
    public void close() {
        new MainScreenTest().close();
        server.stop();
    }

    /** The browser's redirect after the user signs in at the service. */
    private void signIn(Intent authorization, String token) {
        Robolectric.buildActivity(OAuth2AuthorizationActivity.class, authorization).setup();
        Robolectric.buildActivity(OAuth2AuthCallback.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("torbedex://logincallback#access_token=" + token))).setup();
        settle();
    }

    /** Links an account: the system calls the app's authenticator and starts the intent it returns. */
    private void link(String type, String token) throws Exception {
        Bundle answer = new EventbriteAuthenticator(app).addAccount(null, type, "", null, null);
        signIn((Intent) answer.getParcelable(AccountManager.KEY_INTENT), token);
    }

    /** Runs the sync service's adapter as the sync framework does for the account. */
    private void sync(Class<? extends Service> service, String field, String type) throws Exception {
        java.lang.reflect.Field adapter = service.getDeclaredField(field);
        adapter.setAccessible(true);
        adapter.set(null, null);
        Robolectric.buildService(service).create();
        ((AbstractThreadedSyncAdapter) adapter.get(null)).onPerformSync(AccountAuthenticator.accountFor(type), new Bundle(),
                CalendarContract.AUTHORITY, null, new SyncResult());
    }

    private String events(String type) {
        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"title", "availability"},
                "account_type=? AND deleted=0", new String[]{type}, "title");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append(c.getInt(1) == CalendarContract.Events.AVAILABILITY_BUSY ? " busy;" : " free;");
        return sb.toString();
    }

    private static JSONObject eventbrite(long id, String name) throws Exception {
        String start = new DateTime(DateTimeZone.UTC).plusDays(5).withTimeAtStartOfDay().plusHours(10).toString();
        String end = new DateTime(DateTimeZone.UTC).plusDays(5).withTimeAtStartOfDay().plusHours(12).toString();
        return new JSONObject().put("id", id).put("name", new JSONObject().put("text", name)).put("url", "https://example.com/e/" + id)
                .put("start", new JSONObject().put("timezone", "UTC").put("utc", start))
                .put("end", new JSONObject().put("timezone", "UTC").put("utc", end))
                .put("status", "live").put("changed", "2026-12-01T00:00:00Z");
    }

    @Test
    public void eventbriteLinksSyncsDropsAndLogsInAgainAfter401() throws Exception {
        BillingHelper.ownForTest("premium");
        launch(app);
        server.token = "first";
        link(EVENTBRITE, "first");
        assertEquals("first", AccountAuthenticator.getStoredToken(app, AccountAuthenticator.accountFor(EVENTBRITE)));
        server.bookmarked.add(eventbrite(101, "Book fair"));
        server.owned.add(eventbrite(102, "Our meetup night"));
        sync(EventbriteSyncService.class, "syncer", EVENTBRITE);
        assertEquals("Book fair free;Our meetup night busy;", events(EVENTBRITE));
        Cursor cal = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{"calendar_access_level"},
                "account_type=?", new String[]{EVENTBRITE}, null);
        cal.moveToFirst();
        assertEquals(CalendarContract.Calendars.CAL_ACCESS_READ, cal.getInt(0));

        server.bookmarked.clear();
        sync(EventbriteSyncService.class, "syncer", EVENTBRITE);
        assertEquals("Our meetup night busy;", events(EVENTBRITE));

        // The server no longer takes the old token: the next start asks for the login again.
        server.token = "second";
        server.bookmarked.add(eventbrite(103, "Concert"));
        sync(EventbriteSyncService.class, "syncer", EVENTBRITE);
        new MainScreenTest().close();
        CalActivity again = launch(app);
        Intent login = Shadows.shadowOf(again).getNextStartedActivity();
        while (login != null && !OAuth2AuthorizationActivity.class.getName().equals(login.getComponent().getClassName()))
            login = Shadows.shadowOf(again).getNextStartedActivity();
        assertTrue("the login is asked for again", login != null);
        signIn(login, "second");
        sync(EventbriteSyncService.class, "syncer", EVENTBRITE);
        assertEquals("Concert free;Our meetup night busy;", events(EVENTBRITE));
    }

    @Test
    public void meetupRsvpsAreBusyOrFree() throws Exception {
        BillingHelper.ownForTest("premium");
        launch(app);
        server.token = "m1";
        link(MEETUP, "m1");
        long time = new DateTime().plusDays(3).getMillis();
        server.yes.add(new JSONObject().put("id", "y1").put("name", "Hack night").put("event_url", "https://example.com/y1").put("time", time).put("updated", time));
        server.maybe.add(new JSONObject().put("id", "m1").put("name", "Book club").put("event_url", "https://example.com/m1").put("time", time).put("updated", time));
        sync(MeetupSyncService.class, "syncAdapter", MEETUP);
        assertEquals("Book club free;Hack night busy;", events(MEETUP));
    }

    @Test
    public void aFreeUsersLinksGoToTheProScreen() {
        CalActivity a = launch(app);
        clickDrawerRow(a, "Settings");
        Intent intent = Shadows.shadowOf(a).getNextStartedActivity();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceScreen prefs = ((PreferenceFragment) s.getFragmentManager().findFragmentById(R.id.container)).getPreferenceScreen();
        for (String key : new String[]{"48", "49", "50"}) {
            prefs.findPreference(key).performClick(prefs);
            assertEquals(PurchaseActivity.class.getName(), Shadows.shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
