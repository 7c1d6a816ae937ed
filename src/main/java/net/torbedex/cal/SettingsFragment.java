/*
 * Builds and runs the app's settings screen: it inflates the preference XML, then trims or
 * relabels entries for the locale, the Android version, licence state and installed services.
 * While the fragment is resumed it listens to SharedPreferences and keeps each changed
 * preference's summary in step. Clicks open dialogs, pickers and other activities, or link and
 * unlink external sync accounts, and their results come back through onActivityResult. Chosen
 * values are mirrored into CalActivity's static fields, and most changes set the host
 * SettingsActivity's settingsChanged flag.
 */
package net.torbedex.cal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.BaseAdapter;

import com.crashlytics.android.Crashlytics;
import com.evernote.client.android.EvernoteSession;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.torbedex.cal.OAuth2Authenticator.AccountAuthenticator;
import net.torbedex.cal.SpecialViews.ColorPreference;
import net.torbedex.cal.SpecialViews.EditColorCategories;
import net.torbedex.cal.SpecialViews.ReminderPickerDialog;
import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.Utils.TextSizePreference;
import net.torbedex.cal.betterpickers.timezonepicker.TimeZoneInfo;
import net.torbedex.cal.betterpickers.timezonepicker.TimeZonePickerDialog;
import net.torbedex.cal.nlp.DateInterpreter;

/**
 * Acts as its own SharedPreferences listener, so onSharedPreferenceChanged only runs between the
 * register call in onResume and the unregister call in onPause.
 */
public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The three request codes route results in onActivityResult. They must stay final with
     * constant initializers to serve as case labels there, and any other code is passed to the
     * Facebook callback manager.
     */
    private final int calendarsRequestCode = 100;
    private final int ringtoneRequestCode  = 101;
    private final int themeRequestCode     = 102;
    /**
     * These preference references are looked up in onCreate and stay null until then, so the
     * helpers that use them need onCreate to have run first.
     */
    MultiSelectListPreference weekDaysPreference = null;
    ListPreference weekStartPreference           = null;
    ListPreference calendarPreference            = null;
    CheckBoxPreference premiumCheckPreference    = null;
    ColorPreference colorPreference              = null;
    /**
     * Created in onCreate and fed from the default branch of onActivityResult; without that
     * forwarding, the login callbacks registered in onCreate would never fire.
     */
    private CallbackManager facebookCallbackManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Seeds the ringtone key only when it is missing. A stored empty string, which means
        // silent, is not null, so it survives this check and is not reset to the default sound.
        if (prefs.getString("15", null) == null)
            prefs.edit().putString("15", Settings.System.DEFAULT_NOTIFICATION_URI.toString()).apply();
        // The seeding above comes before the XML is inflated, so the ringtone key already holds a
        // value when the screen is built.
        addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen prefScreen = getPreferenceScreen();
        // Category "44" holds the quick-add checkbox, which is removed below when DateInterpreter
        // reports the current language as unsupported.
        PreferenceCategory prefCategory   = (PreferenceCategory) prefScreen.findPreference("44");
        weekDaysPreference  = (MultiSelectListPreference) prefScreen.findPreference("h");
        weekStartPreference = (ListPreference) prefScreen.findPreference("g");
        // Must run after both week preferences are found, because populateWeekDays writes into the
        // two fields directly.
        populateWeekDays();
        calendarPreference = (ListPreference) prefScreen.findPreference("l");
        premiumCheckPreference = (CheckBoxPreference) prefScreen.findPreference("x");
        CheckBoxPreference quickAddPref = (CheckBoxPreference) prefScreen.findPreference("45");
        if (!DateInterpreter.isLanguageSupported()) {
            prefCategory.removePreference(quickAddPref);
        }
        colorPreference = (ColorPreference) prefScreen.findPreference("30");
        // The default colour depends on the current background: yellow when
        // CalActivity.backgroundColor is dark, otherwise the fixed ARGB value. onActivityResult
        // repeats this after a theme change.
        colorPreference.setDefaultColor(ColorUtils.isDarkColor(CalActivity.backgroundColor) ? Color.YELLOW : 0xff2196f3);
        // In 12-hour locales only the visible labels of the day start and day end lists are
        // replaced. The entry values stay the same, so values already stored keep matching.
        if (!DateFormat.is24HourFormat(getActivity())) {
            ListPreference pref = (ListPreference) prefScreen.findPreference("j");
            pref.setEntries(getResources().getStringArray(R.array.pref_day_start_ampm));
            pref = (ListPreference) prefScreen.findPreference("k");
            pref.setEntries(getResources().getStringArray(R.array.pref_day_end_ampm));
        }
        // Below Lollipop the Evernote entry is removed from its category. onResume only refreshes
        // its title on Lollipop and later, so it never looks up the removed entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Preference evernotePref = prefScreen.findPreference("39");
            PreferenceCategory evernoteCategory = (PreferenceCategory) prefScreen.findPreference("43");
            evernoteCategory.removePreference(evernotePref);
        }
        facebookCallbackManager = CallbackManager.Factory.create();
        // The callback is registered on the LoginManager singleton. Success, cancel and error all
        // refresh the Facebook title, and only success also updates the account in CalActivity.
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                updateFacebookTitle();
                CalActivity.updateFacebookAccount(getActivity());
            }

            @Override
            public void onCancel() {
                updateFacebookTitle();
            }

            @Override
            public void onError(FacebookException e) {
                updateFacebookTitle();
            }
        });
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
        // Registered here and removed in onPause, so edits made while the screen is hidden do not
        // trigger summary updates; the calls below catch up on any such changes instead.
        sp.registerOnSharedPreferenceChangeListener(this);
        updateListSummary("a");
        updateListSummary("c");
        updateListSummary("g");
        updateMultiSelectSummary("h");
        updateListSummary("j");
        updateListSummary("k");
        // Fills the calendar list before its summary is computed, because updateListSummary looks
        // the stored value up in the entry values that were just set.
        populateCalendars();
        updateListSummary("l");
        updateListSummary("m");
        updateListSummary("o");
        updateListSummary("p");
        updateMinutesSummary("2");
        updateMinutesSummary("3");
        updateRingtoneSummary();
        updateTimezoneSummary();
        updateRemindersSummary(null);
        boolean tasksAppInstalled = false;
        PackageManager pm = getActivity().getPackageManager();
        PackageInfo pi = null;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
            // tasksAppInstalled false. When the package is found, only versionCode 900 or higher
            // counts as installed.
            pi = pm.getPackageInfo("net.torbedex.tasks", PackageManager.GET_ACTIVITIES);
            if (pi.versionCode >= 900)
                tasksAppInstalled = true;
         } 
         catch (PackageManager.NameNotFoundException e) {}

        // check if Play Services are available; disable pro Google features here
        boolean playServicesMissing = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS;
        // Missing Play Services or a missing premium licence each unticks and disables the premium
        // checkbox. Either one also sets CalActivity.googleServicesAvailable to false, even when
        // Play Services are present.
        if (playServicesMissing || !LicenseCheckTask.isPremium(getActivity())) {
            premiumCheckPreference.setChecked(false);
            premiumCheckPreference.setShouldDisableView(true);
            premiumCheckPreference.setEnabled(false);
            CalActivity.googleServicesAvailable = false;
        }
        // Without Play Services the task options are treated as unavailable even if the package is
        // installed. CalActivity.tasksAppInstalled is only ever cleared here, never set to true.
        if (playServicesMissing) {
            tasksAppInstalled = false;
            CalActivity.tasksAppInstalled = false;
        }
        
        ((CheckBoxPreference) getPreferenceScreen().findPreference("16")).setEnabled(tasksAppInstalled);
        ((CheckBoxPreference) getPreferenceScreen().findPreference("19")).setEnabled(tasksAppInstalled);
        ((CheckBoxPreference) getPreferenceScreen().findPreference("37")).setEnabled(tasksAppInstalled);
        ((CheckBoxPreference) getPreferenceScreen().findPreference("20")).setEnabled(tasksAppInstalled);
        ((CheckBoxPreference) getPreferenceScreen().findPreference("17")).setEnabled(tasksAppInstalled);
        
        CheckBoxPreference checkBox = (CheckBoxPreference) getPreferenceScreen().findPreference("u");
        // "u" is enabled only while "12" is false. Because the default is true, it stays disabled
        // until "12" has been stored as false. The case for "12" in onSharedPreferenceChanged
        // repeats this rule.
        checkBox.setEnabled(!sp.getBoolean("12", true));

        CheckBoxPreference checkTyped = (CheckBoxPreference) getPreferenceScreen().findPreference("47");
        // Reads the system haptic feedback setting, treating a missing value as enabled (1).
        // Option "47" is enabled only when the result is 1.
        boolean hapticChecked = Settings.System.getInt(getActivity().getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;
        checkTyped.setEnabled(hapticChecked);

        // refresh titles of the sync preferences
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The version check matches the removal in onCreate, so the Evernote entry is looked
            // up only on versions where it still exists.
            updateEvernoteTitle();
        }

        updateFacebookTitle();
        updateOAuthTitles();
    }

    /**
     * Sets the Evernote entry's title to the synced or the sync string, based on EvernoteSession's
     * logged-in state. It returns early once the fragment is detached.
     */
    private void updateEvernoteTitle() {
        Preference evernotePref = getPreferenceScreen().findPreference("39");
        if (!isAdded())
            return;

        if (EvernoteSession.getInstance().isLoggedIn()) {
            evernotePref.setTitle(R.string.pref_evernote_synced);
        }
        else {
            evernotePref.setTitle(R.string.pref_evernote_sync);
        }
    }

    private void updateFacebookTitle() {
        Preference facebookPref = getPreferenceScreen().findPreference("46");

        // The Facebook entry may be missing from the screen, and login callbacks can arrive after
        // the fragment is detached, so both cases return without changes.
        if (facebookPref == null || !isAdded())
            return;

        // Uses getFacebookAccessToken, so a token without the user_events permission still shows
        // the unsynced title.
        if (getFacebookAccessToken() != null)
        {
            facebookPref.setTitle(R.string.pref_facebook_synced);
        }
        else {
            facebookPref.setTitle(R.string.pref_facebook_sync);
        }
    }

    /**
     * For each of the three OAuth account types, shows the synced title when AccountAuthenticator
     * finds an account for that type, and the sync title otherwise. The AccountManager callbacks
     * below call it, possibly after the fragment is detached, hence the isAdded check.
     */
    private void updateOAuthTitles() {
        if (!isAdded())
            return;

        Preference sync = getPreferenceScreen().findPreference("50");
        if (AccountAuthenticator.findAccount(getActivity(), AccountAuthenticator.accountFor("net.torbedex.cal.trello")) != null)
            sync.setTitle(R.string.pref_trello_synced);
        else
            sync.setTitle(R.string.pref_trello_sync);

        sync = getPreferenceScreen().findPreference("48");
        if (AccountAuthenticator.findAccount(getActivity(), AccountAuthenticator.accountFor("net.torbedex.cal.eventbrite")) != null)
            sync.setTitle(R.string.pref_eventbrite_synced);
        else
            sync.setTitle(R.string.pref_eventbrite_sync);

        sync = getPreferenceScreen().findPreference("49");
        if (!isAdded())
            return;
        if (AccountAuthenticator.findAccount(getActivity(), AccountAuthenticator.accountFor("net.torbedex.cal.meetup")) != null)
            sync.setTitle(R.string.pref_meetup_synced);
        else
            sync.setTitle(R.string.pref_meetup_sync);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registering on start and unregistering in onStop means bus events such as
        // EvernoteLoginEvent are only delivered while the fragment is started.
        EventBus.getBus().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getBus().unregister(this);
    }

    @Subscribe
    public void onAccountSynced(EvernoteLoginEvent evernoteLoggedIn)
    {
        Preference pref = getPreferenceScreen().findPreference("39");
        if (EvernoteSession.getInstance().isLoggedIn()) {
            pref.setTitle(R.string.pref_evernote_synced);
        } else {
            pref.setTitle(R.string.pref_evernote_sync);
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only keys that affect something on this screen or in CalActivity get a case. Every key,
        // listed or not, still falls through to setting settingsChanged at the end.
        switch (key)
        {
        case "a":
        case "c":
        case "g":  // week begins on
        case "l":  // selected calendar
        case "m":
        case "o":
        case "p":
        case "j":  // day starts at
        case "k":  // day ends at
            updateListSummary(key);
            break;
        case "h":  // days of week
            updateMultiSelectSummary(key);
            break;
        // Unticking "11" clears the default reminder: CalActivity.defaultReminderMinutes and the
        // stored "n" value both become -1, and the summary is then redescribed from that value.
        case "11":
            CheckBoxPreference checkBox = (CheckBoxPreference) getPreferenceScreen().findPreference("11");
            if (!checkBox.isChecked()) {
                // CalActivity.prefs may not be set yet when settings open, so it is filled lazily
                // with the default SharedPreferences before it is edited.
                if (CalActivity.prefs == null)
                    CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor prefEditor = CalActivity.prefs.edit();
                CalActivity.defaultReminderMinutes = -1;
                // "n" is stored as a string, so -1 becomes "-1"; the reminder dialog branch stores
                // its minutes the same way.
                prefEditor.putString("n", String.valueOf(-1));
                prefEditor.apply();
                updateRemindersSummary(null);
            }
            break;
        case "30":
            // re-initialize theme
            CalActivity.themeInitialized = false;
            break;
        case "2":
        case "3":
            updateMinutesSummary(key);
            break;
        case "12":
            checkBox = (CheckBoxPreference) getPreferenceScreen().findPreference("u");
            checkBox.setEnabled(!sharedPreferences.getBoolean("12", true));
            break;
        }
        
        // The cast assumes the host activity is a SettingsActivity; the flag tells that activity
        // that settings were changed.
        SettingsActivity settingsAct = ((SettingsActivity)getActivity());
        settingsAct.settingsChanged = true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference)
    {
        // Returning false for keyless entries leaves their clicks to the framework's default
        // handling.
        if (preference.getKey() == null)
            return false;
        switch (preference.getKey())
        {
        case "r":
            // If a fragment tagged "tzdialog" is found, no new picker is created, and the click is
            // still reported as handled.
            if (getActivity().getFragmentManager().findFragmentByTag("tzdialog") != null)
                break;
            final TimeZonePickerDialog tzdialog = new TimeZonePickerDialog();
            tzdialog.setOnTimeZoneSetListener(new TimeZonePickerDialog.OnTimeZoneSetListener() {                
                @Override
                public void onTimeZoneSet(TimeZoneInfo tzi) {
                    if (CalActivity.prefs == null)
                        CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor prefEditor = CalActivity.prefs.edit();
                    // Stores the zone id under "s" and a display name made of the city plus the
                    // GMT offset string under "r". It also sets the matching CalActivity fields,
                    // then refreshes the summary from timeZoneName.
                    CalActivity.timeZoneId = tzi.timeZoneId;
                    prefEditor.putString("s", CalActivity.timeZoneId);
                    CalActivity.timeZoneName = tzi.city + " " + tzi.getGmtOffsetString();
                    prefEditor.putString("r", CalActivity.timeZoneName);
                    prefEditor.apply();
                    CalActivity.timeZone = tzi.getTimeZone();
                    updateTimezoneSummary();
                    tzdialog.dismiss();
                }
            });
            tzdialog.show(((SettingsActivity)getActivity()).getSupportFragmentManager(), "tzdialog");
            break;
        case "n":
            // pop up reminder dialog
            final ReminderPickerDialog rdialog = ReminderPickerDialog.newInstance
                (getActivity(), null, CalActivity.defaultReminderMinutes, 0, true, true, 2);
            rdialog.setListener(new ReminderPickerDialog.OnReminderSetListener() {                
                @Override
                public void onReminderSet(
                        ReminderPickerDialog eventReminderPickerDialog,
                        int totalMinutes, int repeat, String minutesLabel) {
                    if (CalActivity.prefs == null)
                        CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // Ticking the "11" box on screen first switches reminders on, so its listener
                    // sees "11" checked and does not reset the reminder to -1.
                    ((CheckBoxPreference) findPreference("11")).setChecked(true);
                    SharedPreferences.Editor prefEditor = CalActivity.prefs.edit();
                    CalActivity.defaultReminderMinutes = totalMinutes;
                    // The dialog's minutes are stored as a string under "n". The label the dialog
                    // returns is used directly as the summary instead of being recomputed.
                    prefEditor.putString("n", String.valueOf(totalMinutes));
                    prefEditor.apply();
                    updateRemindersSummary(minutesLabel);
                    rdialog.dismiss();
                }
            });
            rdialog.show(((SettingsActivity)getActivity()).getSupportFragmentManager(), "remdialog");
            break;
        case "t":  // manage calendars
            // The result comes back under calendarsRequestCode, and onActivityResult only marks
            // settings as changed.
            startActivityForResult(new Intent(getActivity(), CalendarsActivity.class), calendarsRequestCode);
            break;
        case "15":
            // ringtone
            String path = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString
                    ("15", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            // An empty stored path, meaning silent, becomes a null existing URI, so the picker
            // shows no current sound rather than failing to parse one.
            Uri ringtone = TextUtils.isEmpty(path) ? null : Uri.parse(path);
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // Offers both notification and alarm sounds, with silent and default entries enabled.
            // The pick is saved in onActivityResult under ringtoneRequestCode.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                Settings.System.DEFAULT_NOTIFICATION_URI);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                    getString(R.string.pref_reminder_sound));
            startActivityForResult(intent, ringtoneRequestCode);
            break;
        case "39":
            // Without a premium licence the click opens the purchase screen instead, but
            // settingsChanged is still set.
            if (!LicenseCheckTask.isPremium(getActivity())) {
                ((SettingsActivity) getActivity()).settingsChanged = true;
                startActivity(new Intent(getActivity(), PurchaseActivity.class));
                break;
            }

            // Logging out refreshes the title at once. After authenticate, the title is updated
            // only later, by onAccountSynced when the login event arrives or by onResume.
            if (EvernoteSession.getInstance().isLoggedIn()) {
                ((SettingsActivity) getActivity()).settingsChanged = true;
                EvernoteSession.getInstance().logOut();
                updateEvernoteTitle();
            }
            else {
                ((SettingsActivity) getActivity()).settingsChanged = true;
                EvernoteSession.getInstance().authenticate(getActivity());
            }
            break;
        case "46":
            if (!LicenseCheckTask.isPremium(getActivity())) {
                ((SettingsActivity) getActivity()).settingsChanged = true;
                startActivity(new Intent(getActivity(), PurchaseActivity.class));
                break;
            }
            // A linked account here means a token that includes user_events, as checked by
            // getFacebookAccessToken; tapping then logs out, otherwise it starts a login.
            if (getFacebookAccessToken() != null) {
                ((SettingsActivity) getActivity()).settingsChanged = true;
                LoginManager.getInstance().logOut();
                updateFacebookTitle();
            } else {
                ((SettingsActivity) getActivity()).settingsChanged = true;
                // Asks for read and publish permissions in two calls. Their results come back
                // through onActivityResult's default branch to the callback manager, whose
                // callbacks update the title.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_events"));
                LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("rsvp_event"));
            }
            break;
        case "50":
            ((SettingsActivity) getActivity()).settingsChanged = true;
            if (!LicenseCheckTask.isPremium(getActivity())) {
                startActivity(new Intent(getActivity(), PurchaseActivity.class));
                break;
            }

            // if trello account exists, remove it. otherwise add
            Account acc = AccountAuthenticator.accountFor("net.torbedex.cal.trello");
            // Tapping toggles the link: an existing account of this type is removed and the titles
            // refreshed, and otherwise AccountManager's add-account flow is started.
            if (AccountAuthenticator.findAccount(getActivity(), acc) != null) {
                AccountAuthenticator.removeAccount(getActivity(), acc);
                updateOAuthTitles();
                break;
            }

            // add trello account
            final AccountManagerCallback<Bundle> trelloCallback = new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
                    // auth account added or failed
                    updateOAuthTitles();
                }
            };
            // Passing the activity lets AccountManager show the authenticator's login screen. The
            // callback refreshes the titles whether the add succeeded or failed.
            AccountManager.get(getActivity()).addAccount("net.torbedex.cal.trello",
                    "", null, null, getActivity(), trelloCallback, null);
            break;
        case "48":
            ((SettingsActivity) getActivity()).settingsChanged = true;
            if (!LicenseCheckTask.isPremium(getActivity())) {
                startActivity(new Intent(getActivity(), PurchaseActivity.class));
                break;
            }

            // if eventbrite account exists, remove it. otherwise add
            acc = AccountAuthenticator.accountFor("net.torbedex.cal.eventbrite");
            // Same toggle as the entry above, applied to the second account type.
            if (AccountAuthenticator.findAccount(getActivity(), acc) != null) {
                AccountAuthenticator.removeAccount(getActivity(), acc);
                updateOAuthTitles();
                break;
            }

            // add eventbrite account
            final AccountManagerCallback<Bundle> eventbriteCallback = new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
                    // auth account added or failed.
                    updateOAuthTitles();
                }
            };
            AccountManager.get(getActivity()).addAccount("net.torbedex.cal.eventbrite",
                    "", null, null, getActivity(), eventbriteCallback, null);
            break;
        case "49":
            ((SettingsActivity) getActivity()).settingsChanged = true;
            if (!LicenseCheckTask.isPremium(getActivity())) {
                startActivity(new Intent(getActivity(), PurchaseActivity.class));
                break;
            }

            // if meetup account exists, remove it. otherwise add
            acc = AccountAuthenticator.accountFor("net.torbedex.cal.meetup");
            // Same toggle again for the third account type, with its own callback that refreshes
            // the titles.
            if (AccountAuthenticator.findAccount(getActivity(), acc) != null) {
                AccountAuthenticator.removeAccount(getActivity(), acc);
                updateOAuthTitles();
                break;
            }

            // add meetup account
            final AccountManagerCallback<Bundle> meetupCallback = new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
                    // auth account added or failed
                    updateOAuthTitles();
                }
            };
            AccountManager.get(getActivity()).addAccount("net.torbedex.cal.meetup",
                    "", null, null, getActivity(), meetupCallback, null);
            break;
        case "27":
            if (CalActivity.prefs == null)
                CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor prefEditor = CalActivity.prefs.edit();
            // Removes six stored keys at once. notifyDataSetChanged afterwards makes the list
            // redraw, so the removed values stop showing.
            prefEditor.remove("24");
            prefEditor.remove("25");
            prefEditor.remove("26");
            prefEditor.remove("21");
            prefEditor.remove("22");
            prefEditor.remove("23");
            prefEditor.apply();
            BaseAdapter ba = (BaseAdapter) preferenceScreen.getRootAdapter();
            ba.notifyDataSetChanged();
            break;
        case "29":
            // theme
            startActivityForResult(new Intent(getActivity(), ThemePickerActivity.class), themeRequestCode);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            break;
        case "category1":
            // edit color categories
            startActivity(new Intent(getActivity(), EditColorCategories.class));
            break;
        case "42":
            // add account
            Intent i = new Intent(Settings.ACTION_ADD_ACCOUNT)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Crashlytics.logException(e);
            }
            break;
        // Not every default is 1.0: FD01 resets to 1.1 and FD03 to 0.8, while all the other
        // text-size entries reset to 1.0.
        case "FRES":
            // reset font sizes to their defaults
            ((TextSizePreference)preferenceScreen.findPreference("FM01")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FM02")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FM03")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FM04")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FD01")).setScale(1.1f);
            ((TextSizePreference)preferenceScreen.findPreference("FD02")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FD03")).setScale(0.8f);
            ((TextSizePreference)preferenceScreen.findPreference("FA01")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FA02")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FA03")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FA04")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FE01")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FE02")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FE03")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FE04")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FE05")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FE06")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FE07")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FE08")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FW01")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FW02")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FW03")).setScale(1.0f);
            ((TextSizePreference)preferenceScreen.findPreference("FW04")).setScale(1.0f);
            break;
        default:
            // Unhandled keys return false so the framework can still handle them, for example by
            // opening nested screens; every handled case falls through to return true.
            return false;
        }
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        switch (requestCode)
        {
        case calendarsRequestCode:
            // signal settings changed
            SettingsActivity settingsAct = ((SettingsActivity)getActivity());
            settingsAct.settingsChanged = true;
            break;
        case ringtoneRequestCode:
            // persist notification ringtone
            if (resultCode != Activity.RESULT_OK || result == null || result.getExtras() == null)
                return;
            Uri uri = result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI, which means the silent choice, is stored as an empty string.
            // onCreate and the picker then read that as silent rather than as unset.
            String path = (uri != null ? uri.toString() : "");
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit().putString("15", path).commit();
            break;
        case themeRequestCode:
            colorPreference.setDefaultColor(ColorUtils.isDarkColor(CalActivity.backgroundColor) ? Color.YELLOW : 0xff2196f3);
            // signal settings changed
            ((SettingsActivity)getActivity()).settingsChanged = true;
            break;
        default:
            // Codes other than the three above are assumed to belong to the Facebook login started
            // from this fragment and are forwarded to the callback manager.
            if (facebookCallbackManager != null) {
                facebookCallbackManager.onActivityResult(requestCode, resultCode, result);
            }
            break;
        }
    }
    
    /**
     * Shows the label whose entry value equals the stored value. For example, with entry values
     * ["1","2"] and a stored value of "2", the summary is entries[1]. A null or unmatched value
     * gives -1, and the old summary is kept.
     */
    private void updateListSummary(String key)
    {
        ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
        CharSequence[] entries = pref.getEntries();
        int idx  = indexOfValue(pref.getEntryValues(), pref.getValue());
        if (idx != -1)
            pref.setSummary(entries[idx]);
    }
    
    private void updateTimezoneSummary()
    {
        Preference pref = getPreferenceScreen().findPreference("r");
        pref.setSummary(CalActivity.timeZoneName);
    }

    /**
     * With a null label, the summary is described from CalActivity.defaultReminderMinutes; callers
     * that already hold the dialog's label pass it to skip this step.
     */
    private void updateRemindersSummary(String minutesLabel)
    {
        if (minutesLabel == null)
            minutesLabel = ReminderPickerDialog.describe(getActivity(),
                    CalActivity.defaultReminderMinutes, 0, true, true);
        Preference pref = getPreferenceScreen().findPreference("n");
        pref.setSummary(minutesLabel);
    }

    private void updateMinutesSummary(String key)
    {
        EditTextPreference pref = (EditTextPreference) getPreferenceScreen().findPreference(key);
        // Adds a space and the short minutes label to the raw text, so "10" becomes "10 " followed
        // by that label.
        String minutes = pref.getText() + " " + getString(R.string.notifications_minute_short);
        pref.setSummary(minutes);        
    }
    
    /**
     * Joins the labels of all selected values with ", ". The order follows the Set's iteration
     * order, not the order of the entries.
     */
    private void updateMultiSelectSummary(String key)
    {
        MultiSelectListPreference pref = (MultiSelectListPreference) 
            getPreferenceScreen().findPreference(key);
        CharSequence[] entries = pref.getEntries();
        CharSequence[] entryValues = pref.getEntryValues();
        Set<String> values = pref.getValues();
        String summary = "";
        for (String value : values)
        {
            if (summary.length() > 0)
                summary += ", ";
            int idx = indexOfValue(entryValues, value);
            if (idx != -1)
                summary += entries[idx];
        }
        pref.setSummary(summary);
    }
    
    private void updateRingtoneSummary()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Preference pref = getPreferenceScreen().findPreference("15");
        String path = prefs.getString("15", 
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        // Looks up a Ringtone for the stored URI and falls back to a null summary when there is
        // none. A SecurityException while reading the title is swallowed, which keeps the previous
        // summary.
        Ringtone ringtone = (path != null) ? RingtoneManager.getRingtone(getActivity(), Uri.parse(path)) : null;
        if (ringtone == null)
            pref.setSummary(null);
        else
            try
            { pref.setSummary(ringtone.getTitle(pref.getContext())); }
            catch (SecurityException e) {}
    }
    
    /**
     * Linear scan that returns the first index whose element equals value, or -1. String.equals on
     * a CharSequence element only matches when that element is itself a String with the same text.
     */
    private int indexOfValue(CharSequence[] values, String value)
    {
        for (int i = 0; i < values.length; i++)
            if (values[i].equals(value))
                return i;
        return -1;
    }
    
    /**
     * Builds the days of the week starting at the locale's first weekday. The week-start list gets
     * an extra leading "default" entry, and the multi-select list gets just the seven days. The
     * values are Calendar.DAY_OF_WEEK numbers, 1 for Sunday through 7.
     */
    private void populateWeekDays()
    {
        List<String> entries = new ArrayList<String>();
        List<String> days = new ArrayList<String>();
        List<String> entryValues = new ArrayList<String>();
        List<String> dayValues = new ArrayList<String>();
        entries.add(getString(R.string.string_default));
        entryValues.add(getString(R.string.pref_week_begins_default));
        Calendar cal = Calendar.getInstance();
        // The day of the month is getFirstDayOfWeek() + 7, landing in the second week of March.
        // For example, a Monday-first locale gives 2 + 7 = 9, and 9 March 2015 was a Monday.
        cal.set(2015, Calendar.MARCH, cal.getFirstDayOfWeek() + 8 - 1); // March 1, 2015 was a Sunday
        Locale locale = Locale.getDefault();
        for (int i = 0; i < 7; i++)
        {
            String dayName = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
            String dayNumber = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
            entries.add(dayName);
            days.add(dayName);
            entryValues.add(dayNumber);
            dayValues.add(dayNumber);
            // Steps forward one day, so seven passes cover each weekday exactly once, wrapping
            // from Saturday (7) back to Sunday (1).
            cal.add(Calendar.DATE, 1);
        }
        weekDaysPreference.setEntries(days.toArray(new String[days.size()]));
        weekDaysPreference.setEntryValues(dayValues.toArray(new String[dayValues.size()]));
        weekStartPreference.setEntries(entries.toArray(new String[entries.size()]));
        weekStartPreference.setEntryValues(entryValues.toArray(new String[entryValues.size()]));
    }
    
    private void populateCalendars()
    {
        // calendarPreference is assigned in onCreate, so a null here means this method was called
        // before onCreate.
        if (calendarPreference != null)
        {
            List<String> entries = new ArrayList<String>();
            List<String> entryValues = new ArrayList<String>();
            Cursor calendars = null; 
            try
            { calendars = getActivity().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, 
                CalActivity.calendarProjection,
                CalendarContract.Calendars.SYNC_EVENTS + ">0 AND " + 
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " IN (" +
                    CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR + "," +
                    CalendarContract.Calendars.CAL_ACCESS_EDITOR + "," +
                    CalendarContract.Calendars.CAL_ACCESS_OWNER + "," +
                    CalendarContract.Calendars.CAL_ACCESS_ROOT + ")",
                null, null);
            }
            catch (SecurityException e) {}
            // the query may have failed or returned null
            if (calendars != null && calendars.moveToFirst())
            {
                // Column 3 is read as the display name and column 0 as the id, which relies on the
                // order of CalActivity.calendarProjection.
                do
                {
                    String calendarName = calendars.getString(3);
                    String calendarId = calendars.getString(0);
                    entries.add(calendarName);
                    entryValues.add(calendarId);
                } while (calendars.moveToNext());
            }
            else 
            {
                // With no usable calendars, a single placeholder entry with value "-1" is offered,
                // and the primary calendar id is reset to -1 to match.
                entries.add(getResources().getString(R.string.nocal));
                entryValues.add("-1");
                CalActivity.primaryCalendarId = -1L;
            }
            // An IllegalStateException while setting the lists is swallowed, which leaves the
            // previous entries in place.
            try
            {
                calendarPreference.setEntries(entries.toArray(new String[entries.size()]));
                calendarPreference.setEntryValues(entryValues.toArray(new String[entryValues.size()]));
            }
            catch (IllegalStateException e) { }
            if (calendars != null)
                calendars.close();
        }
        else
            Log.e("SettingsActivity", "Improper call.");
    }

    /**
     * Returns the current token only when it holds the user_events permission; otherwise null,
     * which the title and click logic treat as not linked.
     */
    public static AccessToken getFacebookAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null)
            return null;
        if (!token.getPermissions().contains("user_events"))
            return null;
        return token;
    }

    /**
     * Checks rsvp_event on its own; it does not require user_events, so it can be true while
     * getFacebookAccessToken returns null.
     */
    public static boolean hasRsvpPermission() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().contains("rsvp_event");
    }
}
