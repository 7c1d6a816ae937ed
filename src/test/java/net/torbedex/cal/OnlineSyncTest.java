/*
 * Tests linking online accounts and running their sync adapters against loopback servers from the
 * host package. link asks the authenticator for a login intent. signIn starts the authorization
 * screen and then sends the redirect to whatever activity the package manager resolves, which
 * stores the token. sync clears a sync service's static adapter field, creates the service, and
 * calls onPerformSync on the test thread. The readers events, facebookEvents and evernoteEvents
 * query the provider rows of one account type, sorted by title, into a short string. The Facebook
 * and Evernote logins reach into the SDKs by reflection to hand back the results their login
 * screens would give.
 */
package net.torbedex.cal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;

import com.evernote.client.android.AuthenticationResult;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.login.EvernoteLoginActivity;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;

import net.torbedex.cal.EventbriteSyncAdapter.EventbriteAuthenticator;
import net.torbedex.cal.EventbriteSyncAdapter.EventbriteSyncService;
import net.torbedex.cal.EvernoteSyncAdapter.EvernoteSyncService;
import net.torbedex.cal.FacebookSyncAdapter.FacebookSyncService;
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
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import host.EventApiServer;
import host.EvernoteServer;
import host.GraphServer;
import host.Seed;

import static net.torbedex.cal.MainScreenTest.clickDrawerRow;
import static net.torbedex.cal.MainScreenTest.launch;
import static net.torbedex.cal.MainScreenTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Linking Eventbrite and Meetup accounts and syncing their events from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSyncTest {
    /**
     * The account types under which each service's accounts, calendars and events are stored; the
     * readers filter rows by these.
     */
    private static final String EVENTBRITE = "net.torbedex.cal.eventbrite", MEETUP = "net.torbedex.cal.meetup",
            FACEBOOK = "net.torbedex.cal.facebook", EVERNOTE = "net.torbedex.cal.evernote", TRELLO = "net.torbedex.cal.trello";
    /** Eventbrite's and Meetup's redirect URI, before the token. */
    private static final String REDIRECT = "torbedex://logincallback#access_token=";
    private Application app;
    /**
     * A new EventApiServer is made for each test and stopped in close. The tests set the token it
     * accepts and fill its lists with the events it serves.
     */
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
        // Closes the shared main screen before stopping the server, so no screen outlives its
        // server.
        new MainScreenTest().close();
        server.stop();
    }

    /**
     * The browser's redirect after the user signs in at the service: a VIEW intent for the
     * redirect URI with the token, started where Android resolves it.
     */
    private void signIn(Intent authorization, String redirectUri) throws Exception {
        // The authorization activity is only set up here. The redirect then goes through package
        // resolution, so this also checks that the manifest routes the redirect URI to
        // OAuth2AuthCallback.
        Robolectric.buildActivity(OAuth2AuthorizationActivity.class, authorization).setup();
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo callback = app.getPackageManager().resolveActivity(redirect, PackageManager.MATCH_DEFAULT_ONLY);
        // A null ResolveInfo compares as null and fails the assertion, with the redirect URI as
        // its message, instead of throwing a NullPointerException on the next line.
        assertEquals(redirect.getDataString(), OAuth2AuthCallback.class.getName(), callback == null ? null : callback.activityInfo.name);
        redirect.setClassName(callback.activityInfo.packageName, callback.activityInfo.name);
        // Builds the resolved class by name, cast to Activity, as Android would start it.
        Robolectric.buildActivity(Class.forName(callback.activityInfo.name).asSubclass(Activity.class), redirect).setup();
        settle();
    }

    /** Links an account: the system calls the app's authenticator and starts the intent it returns. */
    private void link(String type, String redirectUri) throws Exception {
        // The same authenticator class is asked for every type in this test. The KEY_INTENT entry
        // of its answer is the login intent.
        Bundle answer = new EventbriteAuthenticator(app).addAccount(null, type, "", null, null);
        signIn((Intent) answer.getParcelable(AccountManager.KEY_INTENT), redirectUri);
    }

    /** Runs the sync service's adapter as the sync framework does for the account. */
    private void sync(Class<? extends Service> service, String field, String type) throws Exception {
        // accountFor gives the account that belongs to the type, the same account that the token
        // checks read.
        sync(service, field, AccountAuthenticator.accountFor(type));
    }

    private void sync(Class<? extends Service> service, String field, Account account) throws Exception {
        java.lang.reflect.Field adapter = service.getDeclaredField(field);
        adapter.setAccessible(true);
        // Clearing the static field before create means the value read back afterwards is the
        // adapter this create made, not one left over from an earlier sync.
        adapter.set(null, null);
        Robolectric.buildService(service).create();
        ((AbstractThreadedSyncAdapter) adapter.get(null)).onPerformSync(account, new Bundle(),
                CalendarContract.AUTHORITY, null, new SyncResult());
    }

    /**
     * Gives the titles of undeleted events of the account type in title order, each followed by
     * busy or free from its availability. For example, one owned event gives "Opera busy;".
     */
    private String events(String type) {
        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"title", "availability"},
                "account_type=? AND deleted=0", new String[]{type}, "title");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append(c.getInt(1) == CalendarContract.Events.AVAILABILITY_BUSY ? " busy;" : " free;");
        return sb.toString();
    }

    /**
     * Builds one event in the JSON shape the server hands out. It runs from 10:00 to 12:00 UTC,
     * five days ahead of now, and its id also forms its url.
     */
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
        // Owning "premium" unlocks the online links. Without it, those settings open
        // PurchaseActivity, as the free-user test shows.
        BillingHelper.ownForTest("premium");
        launch(app);
        server.token = "first";
        link(EVENTBRITE, REDIRECT + "first");
        // The token from the redirect's fragment is stored for the Eventbrite account.
        assertEquals("first", AccountAuthenticator.getStoredToken(app, AccountAuthenticator.accountFor(EVENTBRITE)));
        server.bookmarked.add(eventbrite(101, "Book fair"));
        server.bookmarked.add(eventbrite(104, "Film club"));
        // The third bookmark is on the list's second page.
        server.bookmarked.add(eventbrite(105, "Poetry slam"));
        server.owned.add(eventbrite(102, "Our meetup night"));
        // An event the user holds a ticket for comes by its id.
        server.ordered.add(eventbrite(106, "Opera"));
        sync(EventbriteSyncService.class, "syncer", EVENTBRITE);
        // The expected string shows bookmarked events as free and owned and ordered events as
        // busy. All five arrive, including the one on the second page.
        assertEquals("Book fair free;Film club free;Opera busy;Our meetup night busy;Poetry slam free;", events(EVENTBRITE));
        Cursor cal = app.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{"calendar_access_level"},
                "account_type=?", new String[]{EVENTBRITE}, null);
        cal.moveToFirst();
        // The synced calendar has read-only access.
        assertEquals(CalendarContract.Calendars.CAL_ACCESS_READ, cal.getInt(0));

        server.bookmarked.clear();
        // Once the bookmarks are emptied, the next sync deletes the bookmarked events, and only
        // the owned and ordered ones remain.
        sync(EventbriteSyncService.class, "syncer", EVENTBRITE);
        assertEquals("Opera busy;Our meetup night busy;", events(EVENTBRITE));

        // The server no longer takes the old token: the next start asks for the login again.
        server.token = "second";
        server.bookmarked.add(eventbrite(103, "Concert"));
        sync(EventbriteSyncService.class, "syncer", EVENTBRITE);
        // The refused requests delete nothing.
        assertEquals("Opera busy;Our meetup night busy;", events(EVENTBRITE));
        // Closes the running screen so the next launch is a fresh start that can ask for the
        // login.
        new MainScreenTest().close();
        CalActivity again = launch(app);
        Intent login = Shadows.shadowOf(again).getNextStartedActivity();
        // Other started activities are skipped until the authorization intent turns up; null means
        // none was started.
        while (login != null && !OAuth2AuthorizationActivity.class.getName().equals(login.getComponent().getClassName()))
            login = Shadows.shadowOf(again).getNextStartedActivity();
        assertTrue("the login is asked for again", login != null);
        signIn(login, REDIRECT + "second");
        sync(EventbriteSyncService.class, "syncer", EVENTBRITE);
        // With the new token, the next sync fetches again, and the Concert added while the token
        // was refused now arrives as free.
        assertEquals("Concert free;Opera busy;Our meetup night busy;", events(EVENTBRITE));
    }

    @Test
    public void meetupRsvpsAreBusyOrFreeAndTrelloLinks() throws Exception {
        BillingHelper.ownForTest("premium");
        launch(app);
        server.token = "m1";
        link(MEETUP, REDIRECT + "m1");
        // Meetup times are epoch milliseconds three days ahead. Replies of yes come out busy and
        // maybe comes out free.
        long time = new DateTime().plusDays(3).getMillis();
        server.yes.add(new JSONObject().put("id", "y1").put("name", "Hack night").put("event_url", "https://example.com/y1").put("time", time).put("updated", time));
        server.maybe.add(new JSONObject().put("id", "m1").put("name", "Book club").put("event_url", "https://example.com/m1").put("time", time).put("updated", time));
        sync(MeetupSyncService.class, "syncAdapter", MEETUP);
        assertEquals("Book club free;Hack night busy;", events(MEETUP));
        // An event without its link is skipped; the ones after it stay.
        server.yes.add(0, new JSONObject().put("id", "y0").put("name", "Pub quiz").put("time", time).put("updated", time));
        sync(MeetupSyncService.class, "syncAdapter", MEETUP);
        assertEquals("Book club free;Hack night busy;", events(MEETUP));
        // A refused request deletes nothing.
        server.token = "m2";
        sync(MeetupSyncService.class, "syncAdapter", MEETUP);
        assertEquals("Book club free;Hack night busy;", events(MEETUP));

        // Trello's redirect carries the token after "#token=" rather than "#access_token=", and
        // linking still stores it.
        link(TRELLO, "app://net.torbedex.cal/oauth/callback#token=t1");
        assertEquals("t1", AccountAuthenticator.getStoredToken(app, AccountAuthenticator.accountFor(TRELLO)));
    }

    @Test
    public void aFreeUsersLinksGoToTheProScreen() {
        CalActivity a = launch(app);
        clickDrawerRow(a, "Settings");
        Intent intent = Shadows.shadowOf(a).getNextStartedActivity();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceScreen prefs = SettingsTest.screen(s);
        // Each click must start PurchaseActivity. getNextStartedActivity takes one intent per
        // click, so every key is checked on its own.
        for (String key : new String[]{"48", "49", "50"}) {
            prefs.findPreference(key).performClick(prefs);
            assertEquals(PurchaseActivity.class.getName(), Shadows.shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** As a Pro user: Settings from the main screen's drawer, and a click on one of its links. */
    private ActivityController<SettingsActivity> proSettingsClick(String key) {
        BillingHelper.ownForTest("premium");
        CalActivity a = launch(app);
        clickDrawerRow(a, "Settings");
        Intent settings = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        ActivityController<SettingsActivity> shown = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        PreferenceScreen prefs = SettingsTest.screen(shown.get());
        prefs.findPreference(key).performClick(prefs);
        return shown;
    }

    /** Settings "46", then the Facebook login's answer as the SDK hands it back: a token with these permissions. */
    private void facebookLogin(String token, String... permissions) throws Exception {
        // Preference "46" starts FacebookActivity, whose intent is kept so the result can be
        // delivered for it.
        SettingsActivity s = proSettingsClick("46").get();
        Intent login = Shadows.shadowOf(s).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        Class<?> request = Class.forName("com.facebook.login.LoginClient$Request");
        // LoginClient.Request and createTokenResult are not public, so both are reached by
        // reflection with setAccessible.
        Constructor<?> newRequest = request.getDeclaredConstructor(LoginBehavior.class, Set.class, DefaultAudience.class,
                String.class, String.class, String.class);
        newRequest.setAccessible(true);
        Object asked = newRequest.newInstance(LoginBehavior.NATIVE_WITH_FALLBACK, new HashSet<>(Arrays.asList(permissions)),
                DefaultAudience.FRIENDS, "rerequest", FacebookSdk.getApplicationId(), "auth");
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request, AccessToken.class);
        tokenResult.setAccessible(true);
        // The token lists exactly the granted permissions. The sync later depends on these, as the
        // test that grants only rsvp_event shows.
        AccessToken granted = new AccessToken(token, FacebookSdk.getApplicationId(), "1001", Arrays.asList(permissions), null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, new Date(), null);
        // The Result goes back under the extra key the SDK reads after its login screen closes.
        Shadows.shadowOf(s).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, asked, granted)));
        settle();
    }

    private static JSONObject facebookEvent(String id, String name, String rsvp, int days) throws Exception {
        // Starts at 19:00 Berlin time the given number of days ahead and lasts three hours,
        // written with a numeric zone offset.
        DateTime start = new DateTime(DateTimeZone.forID("Europe/Berlin")).plusDays(days).withTimeAtStartOfDay().plusHours(19);
        return new JSONObject().put("id", id).put("name", name).put("rsvp_status", rsvp)
                .put("start_time", start.toString("yyyy-MM-dd'T'HH:mm:ssZ")).put("end_time", start.plusHours(3).toString("yyyy-MM-dd'T'HH:mm:ssZ"))
                .put("timezone", "Europe/Berlin").put("updated_time", "2026-12-01T10:00:00+0000");
    }

    private String facebookEvents() {
        // Each row becomes title|location|sync_data6|start hour in Berlin. In the expected
        // strings, attending events show 1 in sync_data6, unsure events 4, and the user's own
        // declined event 2.
        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"title", "eventLocation", "sync_data6", "dtstart"},
                "account_type=? AND deleted=0", new String[]{FACEBOOK}, "title");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            sb.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2))
                    .append('|').append(new DateTime(c.getLong(3), DateTimeZone.forID("Europe/Berlin")).getHourOfDay()).append(';');
        return sb.toString();
    }

    @Test
    public void facebookLoginAddsTheAccountAndSyncsAttendingAndMaybeEventsAcrossPages() throws Exception {
        GraphServer graph = new GraphServer();
        try {
            // Sends the SDK's Graph requests to the loopback server's port.
            FacebookSdk.setFacebookDomain("facebook.com:" + graph.port);
            graph.token = "fb1";
            facebookLogin("fb1", "user_events");
            Account account = new Account("\u2006Facebook", FACEBOOK);
            assertEquals(Arrays.asList(account), Arrays.asList(AccountManager.get(app).getAccountsByType(FACEBOOK)));

            // The location column is built from the place's name, street, and city with country,
            // one per line. Latitude and longitude do not appear in it.
            JSONObject party = facebookEvent("e1", "Street party", "attending", 5).put("created", true)
                    .put("place", new JSONObject().put("name", "Town hall").put("location", new JSONObject()
                            .put("street", "1 Main St").put("city", "Springfield").put("country", "USA").put("latitude", 1.5).put("longitude", 2.5)));
            graph.events.put("e1", party);
            graph.events.put("e2", facebookEvent("e2", "Quiz night", "attending", 6));
            graph.events.put("e3", facebookEvent("e3", "Choir", "attending", 7));
            graph.events.put("e4", facebookEvent("e4", "Picnic", "unsure", 8));
            // A declined invitation is never written, so Talk is missing from the expected string.
            graph.events.put("e5", facebookEvent("e5", "Talk", "declined", 9));
            sync(FacebookSyncService.class, "syncAdapter", account);
            // Results come sorted by title, so Choir leads whatever order the server holds.
            assertEquals("Choir||1|19;Picnic||4|19;Quiz night||1|19;Street party|Town hall\n1 Main St\nSpringfield USA|1|19;", facebookEvents());

            // The user declined their own event, and another one is gone.
            party.put("rsvp_status", "declined").put("updated_time", "2026-12-10T10:00:00+0000");
            graph.events.remove("e2");
            sync(FacebookSyncService.class, "syncAdapter", account);
            String kept = "Choir||1|19;Picnic||4|19;Street party|Town hall\n1 Main St\nSpringfield USA|2|19;";
            // The party stays, with its code changed from 1 to 2, while Quiz night, which the
            // server no longer lists, is gone.
            assertEquals(kept, facebookEvents());

            // Failed requests remove nothing: a changed event's details, a later page, the profile with an expired token.
            graph.events.get("e3").put("updated_time", "2026-12-11T10:00:00+0000");
            // unavailable makes the server fail requests whose URL contains this piece. Here that
            // is the details of e3, whose update time just changed.
            graph.unavailable = "/e3?";
            sync(FacebookSyncService.class, "syncAdapter", account);
            assertEquals(kept, facebookEvents());
            graph.events.put("e6", facebookEvent("e6", "Run club", "attending", 10));
            graph.events.put("e7", facebookEvent("e7", "Book swap", "attending", 11));
            // The request containing "after=2" fails, which cuts the list off: Run club arrives,
            // Book swap does not, and nothing already stored is removed.
            graph.unavailable = "after=2";
            sync(FacebookSyncService.class, "syncAdapter", account);
            kept = "Choir||1|19;Picnic||4|19;Run club||1|19;Street party|Town hall\n1 Main St\nSpringfield USA|2|19;";
            assertEquals(kept, facebookEvents());
            graph.unavailable = null;
            // The server now accepts only "expired" while the account still holds "fb1", so the
            // requests are refused.
            graph.token = "expired";
            sync(FacebookSyncService.class, "syncAdapter", account);
            assertEquals(kept, facebookEvents());
        } finally {
            graph.stop();
        }
    }

    @Test
    public void facebookWithoutUserEventsWritesNothing() throws Exception {
        GraphServer graph = new GraphServer();
        try {
            FacebookSdk.setFacebookDomain("facebook.com:" + graph.port);
            graph.token = "fb2";
            graph.events.put("e1", facebookEvent("e1", "Quiz night", "attending", 6));
            // Only rsvp_event is granted, so the sync writes no events, even though the server
            // lists one.
            facebookLogin("fb2", "rsvp_event");
            sync(FacebookSyncService.class, "syncAdapter", new Account("\u2006Facebook", FACEBOOK));
            assertEquals("", facebookEvents());
        } finally {
            graph.stop();
        }
    }

    /** Settings "39", then the Evernote login's end as the SDK stores it: the token and the note store on this machine. */
    private void evernoteLogin(EvernoteServer server) throws Exception {
        // The settings screen is paused before the login result arrives and resumed after it, the
        // lifecycle an activity goes through while it waits on another.
        ActivityController<SettingsActivity> shown = proSettingsClick("39").pause();
        SettingsActivity s = shown.get();
        Intent login = Shadows.shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(EvernoteLoginActivity.class.getName(), login.getComponent().getClassName());
        Constructor<AuthenticationResult> result = AuthenticationResult.class.getDeclaredConstructor(String.class, String.class, boolean.class);
        result.setAccessible(true);
        // The result points the SDK at this server's note store, using the server's token.
        AuthenticationResult stored = result.newInstance(server.token, server.noteStoreUrl(), false);
        Method persist = AuthenticationResult.class.getDeclaredMethod("persist");
        persist.setAccessible(true);
        persist.invoke(stored);
        Method set = EvernoteSession.class.getDeclaredMethod("setAuthenticationResult", AuthenticationResult.class);
        set.setAccessible(true);
        // Setting the result on the session singleton leaves the SDK logged in, as a real login
        // would.
        set.invoke(EvernoteSession.getInstance(), stored);
        Shadows.shadowOf(s).receiveResult(login, Activity.RESULT_OK, null);
        shown.resume();
        settle();
        // The preference title changes to the synced text once the login result is handled.
        assertEquals(app.getString(R.string.pref_evernote_synced), SettingsTest.screen(s).findPreference("39").getTitle().toString());
        // Back on the main screen, the changed settings restart it, and it adds the account.
        s.onBackPressed();
        // running still holds the main screen that opened Settings, and it receives its pending
        // result with the settings screen's result code.
        CalActivity a = MainScreenTest.running.get();
        Shadows.shadowOf(a).receiveResult(Shadows.shadowOf(a).getNextStartedActivityForResult().intent, Shadows.shadowOf(s).getResultCode(), null);
        settle();
    }

    private static Note note(String title, long reminder, long done) {
        Note note = new Note();
        note.setTitle(title);
        note.setAttributes(new NoteAttributes());
        if (reminder != 0) note.getAttributes().setReminderTime(reminder);
        if (done != 0) note.getAttributes().setReminderDoneTime(done);
        return note;
    }

    private String evernoteEvents() {
        // Gives each Evernote event as title@start in epoch milliseconds, in title order.
        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"title", "dtstart"},
                "account_type=? AND deleted=0", new String[]{EVERNOTE}, "title");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append('@').append(c.getLong(1)).append(';');
        return sb.toString();
    }

    /**
     * Selects the spinner entry "pat" before OK. If several entries match, the last matching
     * position is selected.
     */
    private EventEditActivity saveInEditor(Intent intent, String title) {
        EventEditActivity e = Robolectric.buildActivity(EventEditActivity.class, intent).setup().get();
        settle();
        ((android.widget.EditText) e.findViewById(R.id.title)).setText(title);
        android.widget.Spinner calendars = (android.widget.Spinner) e.findViewById(R.id.calendar);
        for (int i = 0; i < calendars.getCount(); i++)
            if ("pat".equals(calendars.getItemAtPosition(i))) calendars.setSelection(i);
        e.findViewById(R.id.ok).performClick();
        settle();
        return e;
    }

    @Test
    public void evernoteRemindersBecomeEventsAndTheCalendarsEventsBecomeNotes() throws Exception {
        EvernoteServer server = new EvernoteServer();
        try {
            server.token = "en1";
            // nine is 09:00 local time two days ahead. Call mum's reminder is one hour later and
            // counts as done at nine.
            long nine = new DateTime().plusDays(2).withTimeAtStartOfDay().plusHours(9).getMillis();
            Note rent = server.put(note("Pay rent", nine, 0));
            // A note without attributes fails alone; the rest of its chunk still arrives.
            Note bare = note("Scratch", 0, 0);
            bare.unsetAttributes();
            server.put(bare);
            server.put(note("Call mum", nine + 3600000, nine));
            // Shopping list has no reminder, so it yields no event. Scratch, with no attributes at
            // all, yields none either.
            server.put(note("Shopping list", 0, 0));
            evernoteLogin(server);
            Account account = new Account("\u2007Evernote", EVERNOTE);
            assertEquals(Arrays.asList(account), Arrays.asList(AccountManager.get(app).getAccountsByType(EVERNOTE)));
            sync(EvernoteSyncService.class, "syncer", account);
            assertEquals("Pay rent@" + nine + ";\u2705 Call mum@" + (nine + 3600000) + ";", evernoteEvents());

            // Moving the reminder on by 86,400,000 ms, one day, moves the event's start by the
            // same amount.
            rent.getAttributes().setReminderTime(nine + 86400000);
            server.put(rent);
            sync(EvernoteSyncService.class, "syncer", account);
            assertEquals("Pay rent@" + (nine + 86400000) + ";\u2705 Call mum@" + (nine + 3600000) + ";", evernoteEvents());

            // An event made in the Evernote calendar becomes a note, an edited one changes its note, a deleted one deletes it.
            saveInEditor(new Intent(app, EventEditActivity.class), "Water plants");
            sync(EvernoteSyncService.class, "syncer", account);
            Cursor made = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id", "_sync_id", "dtstart"},
                    "title='Water plants'", null, null);
            assertTrue(made.moveToFirst());
            // After the sync, the event's _sync_id is the key of its note on the server, and the
            // note's reminder equals the event's start.
            Note water = server.notes.get(made.getString(1));
            assertEquals("Water plants", water.getTitle());
            assertEquals(made.getLong(2), water.getAttributes().getReminderTime());

            Cursor paid = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"}, "title='Pay rent'", null, null);
            assertTrue(paid.moveToFirst());
            // Opening with an id and mode 0 edits the existing event, as the agenda's click does.
            saveInEditor(new Intent(app, EventEditActivity.class).putExtra("id", paid.getLong(0)).putExtra("mode", 0), "Pay the rent");
            sync(EvernoteSyncService.class, "syncer", account);
            // The check reads the Note object returned earlier by server.put, which the sync is
            // expected to rename.
            assertEquals("Pay the rent", rent.getTitle());

            EventEditActivity e = Robolectric.buildActivity(EventEditActivity.class,
                    new Intent(app, EventEditActivity.class).putExtra("id", made.getLong(0)).putExtra("mode", 0)).setup().get();
            e.findViewById(R.id.discard).performClick();
            settle();
            ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            sync(EvernoteSyncService.class, "syncer", account);
            // The note stays in the server's map and is marked deleted.
            assertTrue(server.notes.get(made.getString(1)).isSetDeleted());
        } finally {
            server.stop();
        }
    }
}
