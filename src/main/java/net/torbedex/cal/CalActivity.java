/*
 * Runs the main calendar screen: a three-screen pager for day, month and week views under a
 * toolbar, a navigation drawer, and a floating button that creates events or tasks.
 * loadSettingsAndSync copies shared preferences into public static fields that other classes read,
 * and refreshCalendarList uses the calendar provider to pick the default calendar and collect the
 * accounts to sync. The activity and the views talk through EventBus: the activity posts
 * ViewChangeEvent, RefreshEvent and NavigationEvent, and reacts to PageChangedEvent and
 * RefreshEvent. onStart registers the bus, a sync status observer, two broadcast receivers and a
 * location service, and onStop undoes each of them. The sync observer drives a rotating sync icon,
 * and start-up also handles runtime permissions, the tutorial, release notes and the optional
 * third-party calendar accounts.
 */
package net.torbedex.cal;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.evernote.client.android.EvernoteSession;
import com.facebook.AccessToken;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.software.shell.fab.ActionButton;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import net.torbedex.cal.EvernoteSyncAdapter.EvernoteCalendarSyncAdapter;
import net.torbedex.cal.FacebookSyncAdapter.FacebookEventSync;
import net.torbedex.cal.OAuth2Authenticator.AccountAuthenticator;
import net.torbedex.cal.SpecialViews.CategoryPickerDialog;
import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.Utils.HackyDrawerLayout;
import net.torbedex.cal.Utils.ThemedActivity;
import net.torbedex.cal.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import net.torbedex.cal.betterpickers.timezonepicker.TimeZoneInfo;
import net.torbedex.cal.sync.AbstractCalSyncAdapter;
import net.torbedex.cal.tutorial.TutorialActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;

// View modes: 1 = day, 2 = month, 4 = week
public class CalActivity extends ThemedActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Feeds the static drawerItems list to the drawer ListView. The id of each item picks its
     * layout and behaviour, and callers must call notifyDataSetChanged after changing the list, as
     * buildDrawerItems does.
     */
    private class DrawerAdapter extends BaseAdapter implements ListAdapter {

        Context context;

        /**
         * Caches the child views of a recycled row. Only menu rows look up the two separators, so
         * those fields stay null in header and calendar rows.
         */
        class RowViewHolder {
           public ViewGroup bodyLayout;
           public ImageView iconView;
           public TextView labelView;
           public ImageView topSeparator;
           public ImageView bottomSeparator;
        }

        private DrawerAdapter(Context context) {
            this.context = context;
        }

        /**
         * Returning false makes the ListView call isEnabled for each row, so header rows can be
         * made untappable.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Account header rows (id -1) are disabled. Menu entries and calendars stay enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            return drawerItems.get(position).id != -1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return drawerItems.get(position);
        }

        @Override
        public int getCount() {
            return drawerItems.size();
        }

        /**
         * Must equal the number of distinct values that getItemViewType returns (0, 1 and 2). The
         * ListView only passes back a recycled row of the same type, which is what lets getView
         * trust the holder it finds in the tag.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            final long id = drawerItems.get(position).id;
            // Maps the id to a type: -1 (header) gives 1, menu sentinels -2, -3 and -4 give 2, and
            // any real calendar id, for example 12, gives 0.
            return id == -1 ? 1 : (id == -2 || id == -3 || id == -4 ? 2 : 0);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            final DrawerItem item = drawerItems.get(position);
            // Either inflates the row layout that matches the item's sentinel and stores a new
            // holder in the tag, or reuses the holder of a recycled row. The binding below then
            // sets every colour, visibility and listener, because a reused row still carries the
            // state of the item it showed before.
            final RowViewHolder rowViewHolder;
            View rowView = v;
            if (rowView == null) {
                LayoutInflater layoutInflater = getLayoutInflater();
                rowViewHolder = new RowViewHolder();
                if (item.id == -1) {
                    rowView = layoutInflater.inflate(R.layout.drawer_titles_row, null);
                    rowViewHolder.bodyLayout = (RelativeLayout) rowView.findViewById(R.id.body);
                    rowViewHolder.iconView = (ImageView) rowView.findViewById(R.id.img);
                    rowViewHolder.labelView = (TextView) rowView.findViewById(R.id.account);
                } else if (item.id == -2 || item.id == -3 || item.id == -4) {
                    rowView = layoutInflater.inflate(R.layout.drawer_menu_row, null);
                    rowViewHolder.bodyLayout = (RelativeLayout) rowView.findViewById(R.id.body);
                    rowViewHolder.iconView = (ImageView) rowView.findViewById(R.id.img);
                    rowViewHolder.labelView = (TextView) rowView.findViewById(R.id.account);
                    rowViewHolder.topSeparator = (ImageView) rowView.findViewById(R.id.top_separator);
                    rowViewHolder.bottomSeparator = (ImageView) rowView.findViewById(R.id.btm_separator);
                } else {
                    rowView = layoutInflater.inflate(R.layout.drawer_calendars_row, null);
                    rowViewHolder.labelView = (TextView) rowView.findViewById(R.id.calendar);
                    rowViewHolder.iconView = (ImageView) rowView.findViewById(R.id.img);
                    rowViewHolder.bodyLayout = (RelativeLayout) rowView.findViewById(R.id.body);
                }
                rowView.setTag(rowViewHolder);
            } else {
                rowViewHolder = (RowViewHolder) rowView.getTag();
            }
            if (item.id == -1) {
                // Header rows take their icon from the account type, which buildDrawerItems stores
                // in accountName. The click listener is cleared so a header does nothing when
                // tapped.
                rowViewHolder.iconView.setImageResource(CalendarsActivity.getOriginIcon(item.accountName));
                rowViewHolder.labelView.setText(item.title);
                rowViewHolder.bodyLayout.setOnClickListener(null);
            } else if (item.id == -2 || item.id == -3 || item.id == -4) {
                rowViewHolder.iconView.setImageResource(item.iconOrColor);
                rowViewHolder.labelView.setText(item.title);
                // Separators are shown or hidden both ways on every bind. The tasks entry (-3)
                // gets a line below it, and the pro and settings entries (-4) get a line above.
                if (item.id == -3) {
                    rowViewHolder.bottomSeparator.setVisibility(View.VISIBLE);
                } else {
                    rowViewHolder.bottomSeparator.setVisibility(View.GONE);
                }
                if (item.id == -4) {
                    rowViewHolder.topSeparator.setVisibility(View.VISIBLE);
                } else {
                    rowViewHolder.topSeparator.setVisibility(View.GONE);
                }
                // Highlights the entry for the current view mode: 1 is day, 4 is week and 2 is
                // month. For example, with viewMode 4 only the week row is tinted with
                // primaryTextColor on a secondaryTextInverseColor background.
                if ((item.iconOrColor == R.drawable.ic_view_day && viewMode == 1)
                        || (item.iconOrColor == R.drawable.ic_view_week && viewMode == 4)
                        || (item.iconOrColor == R.drawable.ic_view_month && viewMode == 2)) {
                    rowViewHolder.iconView.setColorFilter(CalActivity.primaryTextColor, PorterDuff.Mode.SRC_IN);
                    rowViewHolder.labelView.setTextColor(CalActivity.primaryTextColor);
                    rowViewHolder.bodyLayout.setBackgroundColor(CalActivity.secondaryTextInverseColor);
                } else {
                    // The pro entry keeps its untinted icon and gets an orange label. The twitter
                    // icon is left untinted, and every other entry is tinted with
                    // secondaryTextColor.
                    if (item.iconOrColor == R.drawable.ic_pro_version) {
                        rowViewHolder.iconView.clearColorFilter();
                        rowViewHolder.labelView.setTextColor(0xFFFF7000);
                    } else if (item.iconOrColor == R.drawable.ic_twitter_icn) {
                        rowViewHolder.iconView.setColorFilter(null);
                        rowViewHolder.labelView.setTextColor(CalActivity.secondaryTextColor);
                    } else {
                        rowViewHolder.iconView.setColorFilter(CalActivity.secondaryTextColor, PorterDuff.Mode.SRC_IN);
                        rowViewHolder.labelView.setTextColor(CalActivity.secondaryTextColor);
                    }
                    rowViewHolder.bodyLayout.setBackgroundColor(CalActivity.backgroundColor);

                }
                // A tap always closes the drawer first. View switches, help, about and tasks act
                // at once; every other action is stored in pendingMenuAction and started by
                // onDrawerClosed through handlePendingMenuAction.
                rowViewHolder.bodyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawerLayout.closeDrawer(drawerList);
                        final int action = item.iconOrColor;
                        // pager is set to null in onDestroy, so it is looked up again before the
                        // view-switch cases use it.
                        if (pager == null) {
                            pager = (HorizontalPager) findViewById(R.id.pager);
                        }
                        switch (action) {
                            case R.drawable.ic_help_grey600:
                                // If no app can open the help page, the ActivityNotFoundException
                                // is ignored and nothing happens.
                                final Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/getstarted"));
                                try {
                                    CalActivity.this.startActivity(help);
                                } catch (ActivityNotFoundException e) {
                                }
                                break;
                            case R.drawable.ic_info_outline_grey600:
                                final Intent abt = new Intent(context, AboutActivity.class);
                                CalActivity.this.startActivity(abt);
                                CalActivity.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.fade_out);
                                break;
                            case R.drawable.ic_view_day:
                                // The drawer does not change viewMode itself. It posts the
                                // ViewChangeEvent and scrolls the pager, and onScreenSwitched then
                                // sets the new mode. The screens are in the order day (0), month
                                // (1), week (2) and form a ring, so day is the previous screen
                                // from month and the next screen from week.
                                if (viewMode != 1) {
                                    EventBus.getBus().post(new ViewChangeEvent(1, 2));
                                    if (viewMode == 2) {
                                        pager.scrollToPreviousScreen();
                                    } else {
                                        pager.scrollToNextScreen();
                                    }
                                }
                                break;
                            case R.drawable.ic_view_month:
                                // Month is the next screen from day and the previous screen from
                                // week.
                                if (viewMode != 2) {
                                    EventBus.getBus().post(new ViewChangeEvent(2, 2));
                                    if (viewMode == 4) {
                                        pager.scrollToPreviousScreen();
                                    } else {
                                        pager.scrollToNextScreen();
                                    }
                                }
                                break;
                            case R.drawable.ic_view_tasks:
                                // When this activity was opened by the tasks app (caller extra 1),
                                // going back returns to it. Otherwise the tasks app is started
                                // single-top with caller 1; if it is not installed, the launch
                                // intent is null and the app's store page is opened instead.
                                if (calledFromTasks) {
                                    CalActivity.this.onBackPressed();
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                } else {
                                    final Intent launchIntent = getPackageManager().getLaunchIntentForPackage("net.torbedex.tasks");
                                    if (launchIntent != null) {
                                        launchIntent.putExtra("caller", 1);
                                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivityForResult(launchIntent, 8);
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    } else {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.torbedex.tasks")));
                                    }
                                }
                                break;
                            case R.drawable.ic_view_week:
                                // Week is the previous screen from day (the ring wraps from 0 to
                                // 2) and the next screen from month.
                                if (viewMode != 4) {
                                    EventBus.getBus().post(new ViewChangeEvent(4, 2));
                                    if (viewMode == 1) {
                                        pager.scrollToPreviousScreen();
                                    } else {
                                        pager.scrollToNextScreen();
                                    }
                                }
                                break;
                            default:
                                // Handled once the drawer is closed
                                pendingMenuAction = action;
                                break;
                        }
                    }
                });
            } else {
                // Calendar rows show the display name. Writable calendars (highlighted) use the
                // primary text colour. The checkbox shows VISIBLE and is tinted with the calendar
                // colour resolved in buildDrawerItems.
                rowViewHolder.labelView.setText(item.subtitle);
                if (item.highlighted) {
                    rowViewHolder.labelView.setTextColor(CalActivity.primaryTextColor);
                } else {
                    rowViewHolder.labelView.setTextColor(CalActivity.secondaryTextColor);
                }
                rowViewHolder.iconView.setImageResource(item.visible ? R.drawable.ic_checkbox_set : R.drawable.ic_checkbox_unset);
                rowViewHolder.iconView.setColorFilter(item.iconOrColor, PorterDuff.Mode.SRC_IN);
                rowViewHolder.bodyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the in-memory flag and writes VISIBLE for this calendar id. If the
                        // update throws a SecurityException it is ignored, and the icon and the
                        // flag still change. A RefreshEvent for the current view then reloads the
                        // visible views.
                        item.visible = !item.visible;
                        final RowViewHolder v2 = (RowViewHolder) v.getTag();
                        final ContentValues values = new ContentValues();
                        values.put(CalendarContract.Calendars.VISIBLE, item.visible);
                        final String where = CalendarContract.Calendars._ID + "=" + item.id;
                        try {
                            getContentResolver().update(CalendarContract.Calendars.CONTENT_URI, values, where, null);
                        } catch (SecurityException e) { }
                        v2.iconView.setImageResource(item.visible ? R.drawable.ic_checkbox_set : R.drawable.ic_checkbox_unset);
                        EventBus.getBus().post(new RefreshEvent(viewMode));
                    }
                });
                rowViewHolder.bodyLayout.setBackgroundColor(CalActivity.backgroundColor);
            }
            return rowView;
        }
    }

    /**
     * One drawer row. id is either a calendar _ID or a sentinel: -1 for a header, -2 for a plain
     * menu entry, -3 for the tasks entry, -4 for entries with a separator above. iconOrColor holds
     * a drawable resource for menu entries, which also names the click action, and an ARGB colour
     * for calendar rows.
     */
    class DrawerItem {
        long id;
        String accountName;
        String title;
        String subtitle;
        int iconOrColor;
        boolean visible;
        boolean highlighted;
    }
    /**
     * Intent action that locationReceiver accepts. It is registered in onStart, and
     * LocationService is started at the same point.
     */
    public static String ACTION_LOCATION_CHANGE = "net.torbedex.cal.LOCATION_CHANGE";
    /**
     * This colour field, and the colour and typeface fields below it, are filled once per process
     * by initThemeColors and are read by drawer rows and other classes.
     */
    public static int highlightColor;
    public static int dimColor;
    public static int backgroundColor;
    public static int disabledTextColor;
    public static int hintTextColor;
    public static int transparentBackgroundColor;
    public static int alertListItemTextColor;
    public static int defaultBackgroundRes;
    public static float density;
    public static Typeface clockTypeface;
    public static Typeface lightTypeface;
    public static Typeface boldTypeface;
    /**
     * The day in focus, stored with local date fields in the UTC zone at midnight. onCreate sets
     * it, goToDate moves it, and onSaveInstanceState stores it under "Curr".
     */
    public static MutableDateTime currentDate;
    /**
     * Shared preferences handle. onDestroy sets it to null, so the static methods that use it
     * fetch it again when they find it null.
     */
    public static SharedPreferences prefs;
    /**
     * Pref "c" (hours) divided by 24. For example, the default "9" gives 0.375.
     */
    public static float dayStartFraction;
    public static boolean showEventColors;
    public static boolean showAllDayEvents;
    public static boolean useDefaultsForNewEvents;
    /**
     * Pref "g". 0 means the locale's Calendar value, 1 = Sunday to 7 = Saturday.
     */
    public static int firstDayOfWeek;
    /**
     * Read from prefs "j" and "k". loadSettingsAndSync then turns a start hour of 0 into 1 and an
     * end hour of 24 into 23.
     */
    public static int dayStartHour;
    public static int dayEndHour;
    public static int defaultDurationMinutes;
    public static int defaultReminderMinutes;
    public static int defaultStartOffset;
    public static int defaultEndOffset;
    /**
     * Prefs "s" and "r". When the stored ID is empty, the device default zone and a generated name
     * are used. timeZone only follows timeZoneId when useCustomTimeZone is on.
     */
    public static String timeZoneId;
    public static String timeZoneName;
    public static TimeZone timeZone;
    /**
     * Default calendar for new events, chosen by refreshCalendarList and stored in pref "l". The
     * value -1 means none.
     */
    public static long primaryCalendarId;
    /**
     * Pref "w", read only when the activity starts without saved state. While it is true, the
     * tutorial is opened and permission requests wait for its result (request 11).
     */
    public static boolean firstRun;
    public static int launchCount;
    public static boolean showSunTimes;
    public static boolean googleServicesAvailable;
    public static boolean useTabletLayout;
    public static boolean showWeekNumbers;
    public static String daysOfWeek;
    public static boolean showEventTimes;
    public static String shortReminderMinutes;
    public static String longReminderMinutes;
    public static String backgroundImageUri;
    public static String backgroundCredit;
    public static String backgroundLink;
    /**
     * True only if the tasks app is installed at or above a fixed version code and pref "16" is
     * not switched off.
     */
    public static boolean tasksAppInstalled;
    public static boolean showTasks;
    public static boolean showCompletedTasks;
    public static boolean overdueTasksOnToday;
    /** Week views show five columns instead of seven; no setting turns it on. */
    public static boolean fiveDayWeek;
    /** The month grid keeps a square shape; no setting turns it on. */
    public static boolean fixedMonthAspect;
    public static boolean hapticFeedbackEnabled;
    public static int eventColor;
    public static int eventColorFaded;
    public static int primaryColor;
    public static int accentColor;
    public static int primaryDarkColor;
    public static int primaryTextColor;
    public static int primaryTextInverseColor;
    public static int secondaryTextColor;
    public static int secondaryTextInverseColor;
    /**
     * Set in onCreate; both click handlers and onWindowFocusChanged use it.
     */
    public static ActionButton fab;
    /**
     * These account fields are null while that source is turned off. The matching update method
     * sets or clears them, and requestSyncNow and syncObserver skip a null account.
     */
    static Account evernoteAccount;
    static Account facebookAccount;
    /**
     * Pref "v". When it is on, onKeyDown turns the volume keys into back and forward navigation.
     */
    private static boolean volumeKeyNavigation;
    private static boolean useCustomTimeZone;
    static long maxDateMillis = 2114377239999L;
    static long maxJulianDay = 2465059L;
    /**
     * The trailing numbers are the cursor column indices. refreshCalendarList reads 0, 2, 6 and 8
     * by position, and buildDrawerItems reads 0, 1, 2, 3, 5, 6, 7 and 15, so reordering this array
     * changes what those reads return.
     */
    public static final String[] calendarProjection = new String[] {
            CalendarContract.Calendars._ID,                 //  0
            CalendarContract.Calendars.ACCOUNT_NAME,        //  1
            CalendarContract.Calendars.ACCOUNT_TYPE,        //  2
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,      //  3
            CalendarContract.Calendars.OWNER_ACCOUNT,       //  4
            CalendarContract.Calendars.CALENDAR_COLOR,      //  5
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,      //  6
            CalendarContract.Calendars.VISIBLE,             //  7
            CalendarContract.Calendars.SYNC_EVENTS,         //  8
            CalendarContract.Calendars.CALENDAR_TIME_ZONE,         //  9
            CalendarContract.Calendars.ALLOWED_REMINDERS,    // 10
            CalendarContract.Calendars.ALLOWED_AVAILABILITY, // 11
            CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES,  // 12
            CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE,  // 13
            CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, // 14
            CalendarContract.Calendars.CALENDAR_COLOR_KEY,  // 15
            CalendarContract.Calendars.MAX_REMINDERS,        // 16
            CalendarContract.Calendars.CAL_SYNC9,           // 17
            CalendarContract.Calendars.CAL_SYNC10,          // 18
    };

    /**
     * The trailing numbers give the index of each column in a cursor queried with this array.
     */
    public static final String[] eventProjection = new String[] {
        CalendarContract.Instances.EVENT_ID,            //  0
        CalendarContract.Events.CALENDAR_ID,            //  1
        CalendarContract.Events.TITLE,                  //  2
        CalendarContract.Events.EVENT_LOCATION,         //  3
        CalendarContract.Events.DESCRIPTION,            //  4
        CalendarContract.Events.EVENT_COLOR,            //  5
        CalendarContract.Events.ALL_DAY,                //  6
        CalendarContract.Events.AVAILABILITY,           //  7
        CalendarContract.Events.CALENDAR_COLOR,         //  8
        CalendarContract.Instances.BEGIN,               //  9
        CalendarContract.Instances.END,                 // 10
        CalendarContract.Events.EVENT_COLOR_KEY,              // 11
        CalendarContract.Events.CALENDAR_COLOR_KEY,           // 12
        CalendarContract.Events.SELF_ATTENDEE_STATUS,   // 13
        CalendarContract.Events.HAS_ALARM,              // 14
        CalendarContract.Instances._ID,                 // 15
        CalendarContract.Instances.START_DAY,           // 16
        CalendarContract.Instances.END_DAY,             // 17
        CalendarContract.Instances.CALENDAR_ACCESS_LEVEL,      // 18
    };

    /**
     * Raw column names of the tasks provider, in the cursor order given by the trailing numbers.
     */
    public static final String[] taskProjection = new String[] {
            "_id",                  //  0
            "list_id",              //  1
            "title",                //  2
            "notes",                //  3
            "list_color_idx",       //  4
            "status",               //  5
            "due",                  //  6
            "timed",                //  7
            "completed",            //  8
            "parent",               //  9
            "position",             // 10
            "syncid",               // 11
            "priority",             // 12
            "rrule",                // 13
            "minutes",              // 14
            "method",               // 15
            "attachments",          // 16
            "subtasks",             // 17
    };

    /**
     * Eight slots indexed by the day numbers stored in pref "h". loadSettingsAndSync clears them
     * all and then sets each listed day, so a stored number outside 0 to 7 throws there.
     */
    public static final boolean[] dayEnabled = new boolean[] {false, false, false, false, false, false, false, false};

    /**
     * Written by locationReceiver when a location broadcast arrives.
     */
    static double latitude, longitude;
    /**
     * Static, so it is shared by all instances and readable from the static getTitleForId.
     * buildDrawerItems clears it and refills it in place.
     */
    private static ArrayList<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
    /**
     * refreshCalendarList rebuilds this set on a background thread while requestSyncNow and
     * syncObserver iterate it. Those loops catch ConcurrentModificationException and skip the
     * remaining accounts.
     */
    private static final Set<Account> calendarSyncAccounts = new HashSet<Account>();
    /**
     * Filled once from the device's "com.google" accounts by requestSyncNow, and only while it is
     * empty.
     */
    public static final ArrayList<Account> googleTaskAccounts = new ArrayList<Account>();
    /**
     * Blocks a second round of permission requests until onPermissionResult resets it. Being
     * static, it survives recreate().
     */
    public static boolean permissionsRequested = false;
    /**
     * True while a permission prompt is pending. Only onPermissionResult clears it.
     */
    private static boolean permissionPromptPending = false;
    /**
     * Julian day to open in day view. The value -1 means the intent asked for no day.
     */
    long startJulianDay = -1;
    boolean calledFromTasks = false;

    private int viewMode;
    private HackyDrawerLayout drawerLayout;
    private ListView drawerList;
    ActionBarDrawerToggle drawerToggle;
    private HorizontalPager pager;
    TextView titleView;
    /**
     * Integer.MIN_VALUE means no drawer action is waiting for the drawer to close.
     */
    int pendingMenuAction = Integer.MIN_VALUE;
    private DrawerAdapter drawerAdapter;
    Menu optionsMenu;
    ImageView syncAnimationView = null;

    static boolean locationReceived = false;

    /**
     * Reads every setting into the static fields on the calling thread. Then, in a background
     * task, it refreshes the calendar list, writes the effective values back to preferences,
     * copies the notification sounds and requests a sync. Finally it posts RefreshEvent(16) on the
     * main thread.
     */
    public static void loadSettingsAndSync(final Context context, final ContentResolver contentResolver) {

        final PackageManager pm = context.getPackageManager();
        try {
            final PackageInfo info = pm.getPackageInfo("net.torbedex.tasks", PackageManager.GET_ACTIVITIES);
            // An installed version below the fixed minimum counts as not installed and shows an
            // update toast. A RuntimeException from the toast, such as one raised on a thread
            // without a Looper, is swallowed.
            if (info.versionCode < 1018090014) {
                tasksAppInstalled = false;
                try {
                    Toast.makeText(context, R.string.update_tasks, Toast.LENGTH_LONG).show();
                } catch (RuntimeException e) { }
            } else {
                tasksAppInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            tasksAppInstalled = false;
        }

        daysOfWeek = context.getResources().getString(R.string.days_of_week);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Combined with pref "16" (default true), so the user can hide the tasks integration even
        // when the app is installed.
        tasksAppInstalled = tasksAppInstalled & prefs.getBoolean("16", true);
        showTasks = prefs.getBoolean("19", false);
        showCompletedTasks = prefs.getBoolean("37", false);
        showEventTimes = prefs.getBoolean("34", true);
        // Haptics need both the app pref "47" and the system-wide setting equal to 1.
        hapticFeedbackEnabled = prefs.getBoolean("47", true)
                && Settings.System.getInt(contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
        // Whitespace is removed from the reminder lists, so "5, 10" is stored as "5,10".
        shortReminderMinutes = prefs.getString("2", "5").replaceAll("\\s", "");
        longReminderMinutes = prefs.getString("3", "15").replaceAll("\\s", "");

        googleServicesAvailable = prefs.getBoolean("x", true);

        showSunTimes = prefs.getBoolean("y", false);
        showWeekNumbers = prefs.getBoolean("4", false);
        overdueTasksOnToday = prefs.getBoolean("12", true);

        float screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // A nearly square screen gets the tablet layout by default. For 1920x1080,
        // (1920-1080)/1920 = 0.4375, so no tablet layout; for 2048x1536, 512/2048 = 0.25, so
        // tablet layout. A stored pref "1" overrides this.
        float aspectDiff = Math.abs(screenHeight - screenWidth) / Math.max(screenHeight, screenWidth);

        useTabletLayout = prefs.getBoolean("1", aspectDiff < 0.35f);
        volumeKeyNavigation = prefs.getBoolean("v", true);

        // This parse, like the Integer.valueOf calls below, throws NumberFormatException out of
        // this method if the stored string is not a number.
        dayStartFraction = Float.valueOf(prefs.getString("c", "9")) / 24f;
        showEventColors = prefs.getBoolean("e", false);
        showAllDayEvents = prefs.getBoolean("d", true);
        useDefaultsForNewEvents = prefs.getBoolean("u", false);
        // A stored "0" means the locale decides, so it is replaced by Calendar's first day and
        // that value is what gets saved back.
        firstDayOfWeek = Integer.valueOf(prefs.getString("g", "0"));
        if (firstDayOfWeek == 0) {
            firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
        }

        final Set<String> defaultDays = new HashSet<String>();
        final Set<String> showDays = prefs.getStringSet("h", defaultDays);
        for (int i = 0; i < 8; i++) {
            dayEnabled[i] = false;
        }
        for (String d : showDays) {
            final int dayOfWeek = Integer.valueOf(d);
            dayEnabled[dayOfWeek] = true;
        }

        dayStartHour = Integer.valueOf(prefs.getString("j", "7"));
        dayEndHour = Integer.valueOf(prefs.getString("k", "22"));
        // Keeps the hour range inside 1 to 23. A stored 0 is read as 1 and a stored 24 as 23.
        if (dayStartHour == 0) {
            dayStartHour = 1;
        }
        if (dayEndHour == 24) {
            dayEndHour = 23;
        }

        defaultDurationMinutes = Integer.valueOf(prefs.getString("m", "60"));
        // The value -1 means no default reminder. Pref "11" defaults to false in that case and to
        // true otherwise.
        defaultReminderMinutes = Integer.valueOf(prefs.getString("n", "-1"));
        final boolean remindersEnabled = prefs.getBoolean("11", defaultReminderMinutes == -1 ? false : true);

        defaultStartOffset = Integer.valueOf(prefs.getString("o", "0"));
        defaultEndOffset = Integer.valueOf(prefs.getString("p", "0"));

        useCustomTimeZone = prefs.getBoolean("q", false);

        timeZoneName = prefs.getString("r", "");
        timeZoneId = prefs.getString("s", "");
        // With no stored zone, the device zone is used, and its name is built as the display name
        // plus the GMT offset string. TimeZone's own display name is used when TimeZoneInfo has
        // none.
        if (timeZoneId.isEmpty()) {
            timeZoneId = TimeZone.getDefault().getID();
            final TimeZoneInfo tzi = new TimeZoneInfo(TimeZone.getDefault(), null);
            if (tzi.displayName == null) {
                tzi.displayName = tzi.getTimeZone().getDisplayName();
            }
            timeZoneName = tzi.displayName + " " + tzi.getGmtOffsetString();
        }
        if (useCustomTimeZone) {
            timeZone = TimeZone.getTimeZone(timeZoneId);
        } else {
            timeZone = TimeZone.getDefault();
        }

        CategoryPickerDialog.loadCategoryNames(context);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                refreshCalendarList(context, contentResolver);

                // onDestroy may have set prefs to null while this task was waiting, so it is
                // fetched again.
                if (prefs == null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                }
                // Saves the effective values, including derived defaults such as the locale's
                // first day of the week, so later readers find concrete values. Pref "0" is always
                // stored as false.
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("0", false);
                editor.putBoolean("v", volumeKeyNavigation);
                // Converts back to whole hours. For example, 0.375 * 24 = 9, which is saved as
                // "9".
                int setValue = (int)(dayStartFraction * 24f);
                editor.putString("c", String.valueOf(setValue));
                editor.putBoolean("e", showEventColors);
                editor.putBoolean("d", showAllDayEvents);
                editor.putBoolean("u", useDefaultsForNewEvents);
                editor.putString("g", String.valueOf(firstDayOfWeek));
                editor.putString("m", String.valueOf(defaultDurationMinutes));
                editor.putString("n", String.valueOf(defaultReminderMinutes));
                editor.putBoolean("11", remindersEnabled);
                editor.putString("o", String.valueOf(defaultStartOffset));
                editor.putString("p", String.valueOf(defaultEndOffset));
                editor.putBoolean("q", useCustomTimeZone);
                editor.putString("r", timeZoneName);
                editor.putString("s", timeZoneId);
                editor.putBoolean("y", showSunTimes);
                editor.putBoolean("4", showWeekNumbers);
                editor.putBoolean("12", overdueTasksOnToday);
                editor.putBoolean("1", useTabletLayout);
                editor.putString("2", shortReminderMinutes);
                editor.putString("3", longReminderMinutes);
                editor.putBoolean("47", hapticFeedbackEnabled);
                editor.apply();

                boolean needRefresh = false;
                try {
                    // needRefresh is true only when that calendar app's package is installed with
                    // a version code below the fixed threshold. A missing package leaves it false.
                    PackageInfo pi = context.getPackageManager().getPackageInfo("com.google.android.calendar", 0);
                    needRefresh = pi.versionCode < 2015091822;
                } catch (PackageManager.NameNotFoundException e) {
                  // Google calendar app not present
                }

                try {
                    // The sound copy only runs when coarse location permission is granted. It
                    // writes to a Notifications folder on external storage.
                    int permissionCheck = ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        File myDir = new File(Environment.getExternalStorageDirectory() + "/Notifications");
                        myDir.mkdir();

                        File wavFile = new File(myDir, "TorbeDex_" + "1.ogg");
                        // The presence of this one file counts as already copied, so no asset is
                        // copied again, even if some other copy was never made.
                        if (!wavFile.exists()) {
                            AssetManager am = context.getAssets();
                            String fileList[] = null;
                            try {
                                fileList = am.list("notifications");
                            } catch (IOException e) {
                                Log.e("tag", "Failed to get asset file list.", e);
                            }
                            if (fileList != null) {
                                for (String filename : fileList) {

                                    InputStream in = null;
                                    OutputStream out = null;
                                    File f = null;
                                    try {
                                        in = am.open("notifications/" + filename);
                                        f = new File(Environment.getExternalStorageDirectory() + "/Notifications/",
                                                filename);
                                        out = new FileOutputStream(f);
                                        ColorUtils.copyStream(in, out);
                                    } catch (IOException e) {
                                        Log.e("tag", "Failed to copy asset file: " + filename, e);
                                    } finally {
                                        if (in != null) {
                                            try {
                                                in.close();
                                            } catch (IOException e) {
                                            }
                                        }
                                        // Registration only runs when the output stream was
                                        // opened.
                                        if (out != null) {
                                            try {
                                                out.close();
                                            } catch (IOException e) {
                                            }
                                            // Before Lollipop, a media scanner broadcast indexes
                                            // the file. Later versions insert a MediaStore row
                                            // flagged as a notification sound, and any exception
                                            // falls back to the broadcast; for example, a file
                                            // name with no dot makes substring throw and takes
                                            // that path.
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                                Intent scanFileIntent = new Intent(
                                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f));
                                                context.sendBroadcast(scanFileIntent);
                                            } else {
                                                try {
                                                    ContentValues values = new ContentValues();
                                                    values.put(MediaStore.MediaColumns.DATA, f.toString());
                                                    values.put(MediaStore.MediaColumns.TITLE,
                                                            filename.substring(0, filename.lastIndexOf('.')));
                                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
                                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(f.toString());
                                                    context.getContentResolver().insert(uri, values);
                                                } catch (Exception x) {
                                                    Intent scanFileIntent = new Intent(
                                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f));
                                                    context.sendBroadcast(scanFileIntent);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (RuntimeException re) {

                    // Any runtime failure in the copy block is logged and sent to Crashlytics, so
                    // settings loading and the sync request below still run.
                    final String message = re.getMessage();
                    if (message != null) {
                        Log.e("CalActivity", message);
                    }
                    Crashlytics.logException(re);
                }

                try {
                    // Runs after refreshCalendarList so that calendarSyncAccounts is current. A
                    // SecurityException from the sync framework is ignored.
                    requestSyncNow(context);
                } catch (SecurityException e) { }

                return needRefresh;
            }
            @Override
            protected void onPostExecute(Boolean needRefresh) {
                EventBus.getBus().post(new RefreshEvent(16));
                // The toast about that calendar app is skipped on first run.
                if (needRefresh && !firstRun) {
                    Toast.makeText(context, context.getString(R.string.google_cal_release), Toast.LENGTH_LONG).show();
                }
                super.onPostExecute(needRefresh);
            }
        }.execute();
    }

    /**
     * Keeps the Evernote calendar account in step with premium status and login. When both hold,
     * the account is added and syncing is set up. Otherwise syncing is turned off, the account's
     * events and calendar rows are deleted, and its prefs are removed. Any exception goes to
     * Crashlytics.
     */
    public static void updateEvernoteAccount(Context context) {
        try {
            if (evernoteAccount == null) {
                // The name starts with a U+2007 figure space. buildDrawerItems strips a leading
                // character of U+2006 or higher from header titles.
                evernoteAccount = new Account("\u2007Evernote", "net.torbedex.cal.evernote");
            }
            if (LicenseCheckTask.isPremium(context) && EvernoteSession.getInstance().isLoggedIn()) {
                AccountManager man = AccountManager.get(context);
                try {
                    // Sync settings are applied only when addAccountExplicitly returns false, as
                    // it does when the account already exists. A newly added account skips this
                    // block.
                    if (!man.addAccountExplicitly(evernoteAccount, null, null)) {
                        ContentResolver.setIsSyncable(evernoteAccount, CalendarContract.AUTHORITY, 1);
                        ContentResolver.setSyncAutomatically(evernoteAccount, CalendarContract.AUTHORITY, true);
                        // Periodic sync every 7200 seconds (two hours), plus an expedited manual
                        // sync right away.
                        ContentResolver.addPeriodicSync(evernoteAccount, CalendarContract.AUTHORITY, new Bundle(),
                                7200L);
                        Log.e("EvernoteSyncAdapter", "Started syncing.");

                        Bundle settingsBundle = new Bundle();
                        settingsBundle.putBoolean(
                                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        settingsBundle.putBoolean(
                                ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        ContentResolver.requestSync(evernoteAccount,
                                CalendarContract.AUTHORITY, settingsBundle);
                    }
                } catch (SecurityException se) {
                    Log.e("EvernoteSyncAdapter", "addAccount failed.");
                }
            } else {
                // Turns syncing off and forgets the account before deleting its data.
                ContentResolver.setIsSyncable(evernoteAccount, CalendarContract.AUTHORITY, 0);
                ContentResolver.setSyncAutomatically(evernoteAccount, CalendarContract.AUTHORITY, false);
                Log.e("EvernoteSyncAdapter", "No syncing.");

                evernoteAccount = null;

                try {
                    final ContentResolver contentResolver = context.getContentResolver();

                    final long calId = EvernoteCalendarSyncAdapter.findCalendarId(contentResolver, "net.torbedex.cal.evernote");
                    // findCalendarId gives -1 when no calendar of this account type exists, and
                    // then nothing is deleted. Events are removed before the calendar row, through
                    // sync-adapter URIs.
                    if (calId != -1) {
                        Uri eventsUri = ColorUtils.addSyncAdapterParams(CalendarContract.Events.CONTENT_URI, "\u2007Evernote", "net.torbedex.cal.evernote");
                        contentResolver.delete(eventsUri, "account_type='net.torbedex.cal.evernote'", null);

                        Uri calUri = ColorUtils.addSyncAdapterParams(CalendarContract.Calendars.CONTENT_URI, "\u2007Evernote", "net.torbedex.cal.evernote");
                        contentResolver.delete(calUri, "account_type='net.torbedex.cal.evernote'", null);
                    }
                } catch (SecurityException se) {
                    Log.e("EvernoteSyncAdapter", "Calendar permission missing.");
                }

                if (prefs == null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                }
                final SharedPreferences.Editor editor = prefs.edit();
                // Removes prefs "40" and "41". commit() writes synchronously, which is acceptable
                // here because the caller is a background task.
                editor.remove("40");
                editor.remove("41");
                editor.commit();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
    /**
     * Does the same as updateEvernoteAccount for the Facebook calendar: a U+2006 prefix in the
     * name, a two-hour period, and no prefs to remove. Syncing is on only while premium and a
     * current access token exist.
     */
    public static void updateFacebookAccount(Context context) {
        try {
            if (facebookAccount == null) {
                facebookAccount = new Account("\u2006Facebook", "net.torbedex.cal.facebook");
            }
            AccessToken.getCurrentAccessToken();
            if (LicenseCheckTask.isPremium(context) && AccessToken.getCurrentAccessToken() != null) {
                AccountManager man = AccountManager.get(context);
                try {
                    if (!man.addAccountExplicitly(facebookAccount, null, null)) {
                        ContentResolver.setIsSyncable(facebookAccount, CalendarContract.AUTHORITY, 1);
                        ContentResolver.setSyncAutomatically(facebookAccount, CalendarContract.AUTHORITY, true);
                        ContentResolver.addPeriodicSync(facebookAccount, CalendarContract.AUTHORITY, new Bundle(),
                                7200L);
                        Log.e("FacebookSyncAdapter", "Started syncing.");

                        Bundle settingsBundle = new Bundle();
                        settingsBundle.putBoolean(
                                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        settingsBundle.putBoolean(
                                ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        ContentResolver.requestSync(facebookAccount,
                                CalendarContract.AUTHORITY, settingsBundle);
                    }
                } catch (SecurityException se) {
                    Log.e("FacebookSyncAdapter", "addAccount failed.");
                }
            } else {
                ContentResolver.setIsSyncable(facebookAccount, CalendarContract.AUTHORITY, 0);
                ContentResolver.setSyncAutomatically(facebookAccount, CalendarContract.AUTHORITY, false);
                Log.e("FacebookSyncAdapter", "No syncing.");

                facebookAccount = null;

                try {
                    final ContentResolver contentResolver = context.getContentResolver();

                    final long calId = FacebookEventSync.findCalendarId(contentResolver, "net.torbedex.cal.facebook");
                    if (calId != -1) {
                        Uri eventsUri = ColorUtils.addSyncAdapterParams(CalendarContract.Events.CONTENT_URI, "\u2006Facebook", "net.torbedex.cal.facebook");
                        contentResolver.delete(eventsUri, "account_type='net.torbedex.cal.facebook'", null);

                        Uri calUri = ColorUtils.addSyncAdapterParams(CalendarContract.Calendars.CONTENT_URI, "\u2006Facebook", "net.torbedex.cal.facebook");
                        contentResolver.delete(calUri, "account_type='net.torbedex.cal.facebook'", null);
                    }
                } catch (SecurityException se) {
                    Log.e("FacebookSyncAdapter", "Calendar permission missing.");
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Does the same as the two methods above for an OAuth account type, but only when
     * startReauthIfNeeded returns true. Sync runs every 10800 seconds (three hours). On removal,
     * events are deleted by calendar id and calendars by account type.
     */
    static public void updateOAuthAccount(Activity activity, String accountType) {

        try {
            final Account account = new Account(AccountAuthenticator.labelForAccountType(accountType), accountType);

            if (AccountAuthenticator.startReauthIfNeeded(activity, account)) {
                AccountManager.get(activity);
                if (LicenseCheckTask.isPremium(activity) && AccountAuthenticator.getStoredToken(activity, account) != null) {
                    AccountManager man = AccountManager.get(activity);
                    try {
                        if (!man.addAccountExplicitly(account, null, null)) {
                            ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
                            ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
                            ContentResolver.addPeriodicSync(account, CalendarContract.AUTHORITY, new Bundle(),
                                    10800L);
                            Log.e(accountType, "Started syncing.");

                            Bundle mSettingsBundle = new Bundle();
                            mSettingsBundle.putBoolean(
                                    ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                            mSettingsBundle.putBoolean(
                                    ContentResolver.SYNC_EXTRAS_MANUAL, true);
                            ContentResolver.requestSync(account,
                                    CalendarContract.AUTHORITY, mSettingsBundle);
                        }
                    } catch (SecurityException se) {
                        Log.e(accountType, "addAccount failed.");
                    }
                } else {
                    ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 0);
                    ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, false);
                    Log.e(accountType, "No syncing.");

                    try {
                        final ContentResolver contentResolver = activity.getContentResolver();

                        final long calId = AbstractCalSyncAdapter.findCalendarId(contentResolver, accountType);
                        if (calId != -1) {
                            Uri eventsUri = ColorUtils.addSyncAdapterParams(CalendarContract.Events.CONTENT_URI, account.name, accountType);
                            contentResolver.delete(eventsUri, CalendarContract.Events.CALENDAR_ID + "=" + calId, null);

                            Uri calUri = ColorUtils.addSyncAdapterParams(CalendarContract.Calendars.CONTENT_URI, account.name, accountType);
                            contentResolver.delete(calUri, CalendarContract.Calendars.ACCOUNT_TYPE + "='" + accountType + "'", null);
                        }
                    } catch (SecurityException se) {
                        Log.e(accountType, "Calendar permission missing.");
                    }
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Writes the time-zone mode to the provider cache, rebuilds calendarSyncAccounts from the
     * calendars that have SYNC_EVENTS set, and then checks or chooses primaryCalendarId. Any
     * provider error in the query leaves everything except the cache untouched.
     */
    private static void refreshCalendarList(Context context, ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            final ContentValues values = new ContentValues();
            // Sets the provider's time-zone type to "home" when a custom zone is on, otherwise to
            // "auto". In home mode the chosen zone ID is stored as well.
            values.put("value", useCustomTimeZone ? CalendarContract.CalendarCache.TIMEZONE_TYPE_HOME : CalendarContract.CalendarCache.TIMEZONE_TYPE_AUTO);
            contentResolver.update(CalendarContract.CalendarCache.URI, values, "key=?", new String[]{CalendarContract.CalendarCache.KEY_TIMEZONE_TYPE});
            if (useCustomTimeZone) {
                values.clear();
                values.put("value", timeZoneId);
                contentResolver.update(CalendarContract.CalendarCache.URI, values, "key=?", new String[]{CalendarContract.CalendarCache.KEY_TIMEZONE_INSTANCES});
            }
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | NullPointerException
                | SQLiteException ignore) {
        }
        try {
            cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, calendarProjection, null, null, null);
        } catch (IllegalStateException | SecurityException | SQLiteException e) {
            /* cursor stays null */
        }

        if (cursor != null) {
            calendarSyncAccounts.clear();
            // Every device account of each synced calendar's account type is added. A duplicate
            // type adds nothing new because this is a set.
            while (cursor.moveToNext()) {
                if (cursor.getInt(8) != 0) {
                    final String accountType = cursor.getString(2);

                    final AccountManager am = AccountManager.get(context);
                    try {
                        final Account[] accounts = am.getAccountsByType(accountType);
                        for (int i = 0; i < accounts.length; i++) {
                            calendarSyncAccounts.add(accounts[i]);
                        }
                    } catch (SecurityException e) {
                    } catch (RuntimeException ignore) {
                    }
                }
            }

            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // Trace with no stored id (-1): the first writable synced calendar is taken. If it is
            // LOCAL, the first later writable non-LOCAL calendar replaces it, and then picking
            // stops. Trace with stored id 42: nothing is picked; the loop only looks for 42.
            primaryCalendarId = Long.valueOf(prefs.getString("l", "-1"));
            boolean primaryCalendarSet = primaryCalendarId != -1L;
            boolean storedIdUnchanged = true;
            boolean localFound = false;
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(8) > 0) {
                        final long calendarId = cursor.getLong(0);

                        // The stored id still exists and is synced, so it is kept. Clearing
                        // primaryCalendarSet makes the reset check after the loop fail.
                        if (primaryCalendarSet && storedIdUnchanged && primaryCalendarId == calendarId) {
                            primaryCalendarSet = false;
                            break;
                        }
                        // Pick the first writable calendar, preferring a non-local one
                        if (!primaryCalendarSet || localFound) {
                            // Only the contributor, editor, owner and root access levels count as
                            // writable.
                            int accessLevel = cursor.getInt(6);
                            if (accessLevel == CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR
                                    || accessLevel == CalendarContract.Calendars.CAL_ACCESS_EDITOR
                                    || accessLevel == CalendarContract.Calendars.CAL_ACCESS_OWNER
                                    || accessLevel == CalendarContract.Calendars.CAL_ACCESS_ROOT) {
                                // A LOCAL calendar is only a placeholder: localFound stays true
                                // after a LOCAL pick and becomes false after a non-LOCAL one. Once
                                // localFound is false, the check above blocks any further picks.
                                if (!localFound || (localFound && !cursor.getString(2).equals("LOCAL"))) {
                                    primaryCalendarId = calendarId;
                                    if (!localFound && cursor.getString(2).equals("LOCAL")) {
                                        localFound = true;
                                    } else {
                                        localFound = false;
                                    }
                                    storedIdUnchanged = false;
                                    primaryCalendarSet = true;
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext());

                // The stored calendar was not found
                if (primaryCalendarSet && storedIdUnchanged) {
                    // A stored id that no longer matches a synced calendar is stored as -1 now,
                    // and the next call picks a new default.
                    primaryCalendarId = -1L;
                }
            }
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            // The result is always saved. With an empty cursor the stored value is saved back
            // unchanged.
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("l", String.valueOf(primaryCalendarId));
            editor.apply();
            cursor.close();
        }
    }

    /**
     * Works out the starting day and view mode, adds the pager fragments, then sets up theme
     * colours, the toolbar, the drawer and the floating button. It loads settings, starts the
     * account updates in the background, and asks for permissions unless this is the first run.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        density = getResources().getDisplayMetrics().density;

        final Intent intent = getIntent();
        final String action = intent.getAction();
        final Uri data = intent.getData();
        // A VIEW intent on a calendar time URI carries epoch milliseconds as its last path
        // segment. Adding the local offset before converting gives the Julian day of the local
        // date. A malformed segment leaves startJulianDay at -1.
        if (action != null && action.equals(Intent.ACTION_VIEW) && data != null && data.toString().startsWith("content://com.android.calendar/time")) {
            try {
                final long milliseconds = Long.valueOf(data.getLastPathSegment());
                final TimeZone tz = TimeZone.getDefault();
                startJulianDay = DateTimeUtils.toJulianDayNumber(milliseconds + tz.getOffset(milliseconds));
            } catch (Exception e) {
                /* ignore malformed time URIs */
            }
        } else {
            // Other launches can pass "dayjulian" directly, and a "caller" extra of 1 marks a
            // launch from the tasks app.
            startJulianDay = getIntent().getLongExtra("dayjulian", -1L);
            final int callerId = intent.getIntExtra("caller", 0);
            if (callerId == 1) {
                calledFromTasks = true;
            } else {
                calledFromTasks = false;
            }
        }

        setContentView(R.layout.activity_cal);

        pager = (HorizontalPager) findViewById(R.id.pager);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored flags "14" and "18" are attached to crash reports.
        Crashlytics.setBool("Pro", prefs.getBoolean("14", false));
        Crashlytics.setBool("Lic", prefs.getBoolean("18", false));

        try {
            new LicenseCheckTask().execute(this, true);
        } catch (Exception e) {
            Crashlytics.log("CalActivitySetupBilling: " + e.getMessage());
        }

        if (savedInstanceState != null) {
            // After recreation, the mode and day come back from the bundle written by
            // onSaveInstanceState, and the fragments are restored by the FragmentManager.
            viewMode = savedInstanceState.getInt("Frag");
            currentDate = new MutableDateTime(savedInstanceState.getLong("Curr"), DateTimeZone.UTC);
        } else { // called for the first time;
            firstRun = prefs.getBoolean("w", true);
            launchCount = prefs.getInt("13", 0);
            // A requested day always opens in day view (1). Otherwise the default view comes from
            // pref "a", with month as the fallback.
            if (startJulianDay != -1L) {
                viewMode = 1;
                currentDate = new MutableDateTime(DateTimeUtils.fromJulianDay(startJulianDay), DateTimeZone.UTC);
            } else {
                viewMode = Integer.valueOf(prefs.getString("a", "2"));
                currentDate = new MutableDateTime();
                // Keeps the local wall-clock fields but labels them UTC, so currentDate's year,
                // month and day equal the local date.
                currentDate.setZoneRetainFields(DateTimeZone.UTC);
            }
            currentDate.setTime(0, 0, 0, 0);
            // Fragments are added only on a fresh start, since the FragmentManager restores them
            // after recreation. executePendingTransactions attaches them before the first layout
            // pass.
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().add(R.id.pager, new MonthFragment()).commit();
            fm.beginTransaction().add(R.id.pager, new MonthPagerFragment()).commit();
            fm.beginTransaction().add(R.id.pager, new WeekPagerFragment()).commit();
            fm.executePendingTransactions();
        }
        switch (viewMode) {
            case 1:
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentId("Fragment Day"));
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putCustomAttribute("Startview", "Day"));
                break;
            case 2:
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putCustomAttribute("Startview", "Month"));
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentId("Fragment Month"));
                break;
            case 4:
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentId("Fragment Week"));
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putCustomAttribute("Startview", "Week"));
                break;
        }

        setupPagerLayoutListener(pager);

        if (isDarkTheme(this)) {
            // The default background drawable depends on whether the theme is dark.
            defaultBackgroundRes = R.drawable.img020;
        } else {
            defaultBackgroundRes = R.drawable.img019;
        }
        final String defaultBackgroundImageUri = "drawable://" + defaultBackgroundRes;
        backgroundImageUri = prefs.getString("6", null);
        if (backgroundImageUri != null) {
            // A stored URI equal to the default drawable clears the stored image, link and credit
            // prefs. backgroundImageUri still holds the default URI for this run.
            if (backgroundImageUri.equals(defaultBackgroundImageUri)) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.remove("6");
                editor.remove("7");
                editor.remove("8");
                editor.apply();
            }
        } else {
            backgroundImageUri = defaultBackgroundImageUri;
        }
        backgroundLink = prefs.getString("7", "");
        backgroundCredit = prefs.getString("8", "(c) Example Studio");

        Answers.getInstance().logCustom(new CustomEvent("Background")
                .putCustomAttribute("image", PictureChooseActivity.drawableResourceName(backgroundImageUri)));

        pager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
            @Override
            public void onScreenSwitching(int state) {

            }

            @Override
            public void onScreenSwitched(int change) {
                // A change of 0 gives direction -1, 1 means no move, and 2 gives +1. Forward moves
                // cycle day (1) to month (2) to week (4) and back to day, and backward moves go
                // the other way.
                final int direction = change - 1;
                if (direction != 0) {
                    if (direction == 1) {
                        switch (viewMode) {
                            case 1:
                                viewMode = 2;
                                break;
                            case 2:
                                viewMode = 4;
                                break;
                            case 4:
                                viewMode = 1;
                                break;
                        }
                    } else {
                        switch (viewMode) {
                            case 1:
                                viewMode = 4;
                                break;
                            case 2:
                                viewMode = 1;
                                break;
                            case 4:
                                viewMode = 2;
                                break;
                        }
                    }

                    updateTitle(viewMode);
                    // Redraws the drawer so the highlighted view entry follows the new mode.
                    drawerAdapter.notifyDataSetChanged();
                }
            }
        });

        initImageLoader(this);

        // Must run before the status bar, drawer and button read the static colours.
        initThemeColors(this, prefs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(primaryDarkColor);
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);

        setTitle("");

        drawerLayout = (HackyDrawerLayout) findViewById(R.id.drawer_layout);

        // Passing 0 for both content descriptions means the toggle has no accessibility strings.
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                toolbar,
                0,
                0
        ) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Deferred drawer actions start here, once the drawer has fully closed.
                if (pendingMenuAction != Integer.MIN_VALUE) {
                    handlePendingMenuAction();
                }
                updateTitle(viewMode);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // Blanks the toolbar title while the drawer is open. onDrawerClosed restores it
                // through updateTitle.
                setTitle(null);
                toolbar.setSubtitle(null);
                invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        CalActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CalActivity.this.getSupportActionBar().setHomeButtonEnabled(true);
        drawerToggle.syncState();

        drawerList = (ListView) findViewById(R.id.cal_list);
        drawerList.setBackgroundColor(backgroundColor);

        drawerAdapter = new DrawerAdapter(this);
        drawerList.setAdapter(drawerAdapter);

        drawerLayout.setDrawerListener(drawerToggle);
        buildDrawerItems();

        syncAnimationView = (ImageView) findViewById(R.id.sync_animation);

        fab = (ActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setButtonColor(accentColor);
            fab.setButtonColorPressed(ColorUtils.scaleBrightness(accentColor, 0.6f));
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    fab.hide();
                    final Intent intent = new Intent(CalActivity.this, EventEditActivity.class);
                    // An id of -1 asks the editor for a new event. The result comes back as
                    // request 3.
                    intent.putExtra("id", -1L);
                    intent.putExtra("dfrom", -1L);
                    intent.putExtra("mode", 1);
                    startActivityForResult(intent, 3);
                    overridePendingTransition(R.anim.slide_down, R.anim.fade_out);
                }
            });

            fab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // A long press opens the tasks editor with a new task due on the current day
                    // (request 9). The method returns false, leaving the long press unconsumed,
                    // when tasks are off or no activity handles the intent.
                    if (tasksAppInstalled) {
                        try {
                            final Intent intent = new Intent("net.torbedex.tasks.TasksEditActivity");
                            intent.putExtra("id", -1L);
                            intent.putExtra("due", currentDate.getMillis());
                            startActivityForResult(intent, 9);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            return true;
                        } catch (ActivityNotFoundException e1) { }
                    }
                    return false;
                }
            });
        }

        // Marks a sync as running before the start-up sync request. syncObserver only takes its
        // stop branch while this is true, and startSyncAnimation skips starting the rotation while
        // it is true.
        syncInProgress = true;

        loadSettingsAndSync(this, getContentResolver());

        // Account checks touch the account manager and the provider, so they run off the main
        // thread. The Evernote account is only handled on Lollipop and later.
        new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                updateFacebookAccount(CalActivity.this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    updateEvernoteAccount(CalActivity.this);
                }
                updateOAuthAccount(CalActivity.this, "net.torbedex.cal.trello");
                updateOAuthAccount(CalActivity.this, "net.torbedex.cal.eventbrite");
                updateOAuthAccount(CalActivity.this, "net.torbedex.cal.meetup");
                return true;
            }
        }.execute();
        // On first run, permissions are requested when the tutorial returns (request 11) instead
        // of here.
        if (!firstRun) {
            requestPermissionsIfNeeded();
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    public static boolean imageLoaderInitialized = false;
    public static boolean themeInitialized = false;

    public static void initImageLoader(final Context context) {
        // The static flag makes ImageLoader initialise only once per process, with memory and disk
        // caching and EXIF orientation.
        if (!imageLoaderInitialized) {
            imageLoaderInitialized = true;
            final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
            final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(defaultOptions)
                    .build();

            ImageLoader.getInstance().init(config);
        }
    }

    public static void initThemeColors(final Context context, SharedPreferences prefs) {
        // Runs once per process. Later calls, even with another context or theme, keep the first
        // colours, typefaces and eventColor.
        if (!themeInitialized) {
            themeInitialized = true;
            // The numbers in the comments are the indices passed to getColor below, so entries
            // must keep this order.
            TypedArray colors = context.obtainStyledAttributes(getThemeId(context), new int[]{
                    android.R.attr.colorPrimary,//0
                    android.R.attr.colorAccent,
                    android.R.attr.colorPrimaryDark,
                    android.R.attr.textColorPrimary,
                    android.R.attr.textColorPrimaryInverse,
                    android.R.attr.textColorSecondary,
                    android.R.attr.textColorSecondaryInverse,
                    android.R.attr.colorBackground,
                    android.R.attr.textColorPrimaryDisableOnly,
                    android.R.attr.textColorPrimaryInverseDisableOnly,
                    R.attr.transparentBackgroundColor, //10

                    android.R.attr.textColorAlertDialogListItem, //11
                    android.R.attr.textColorHighlight, //12
                    });
                // Before Lollipop, primary and dark primary are fixed colours and the accent comes
                // from textColorHighlight (index 12).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                primaryColor = 0xFF2196F3;
                accentColor = colors.getColor(12, 0);
                primaryDarkColor = 0xFF1976D2;
            } else {
                primaryColor = colors.getColor(0, 0);
                accentColor = colors.getColor(1, 0);
                primaryDarkColor = colors.getColor(2, 0);
            }

            primaryTextColor = colors.getColor(3, 0);
            primaryTextInverseColor = colors.getColor(4, 0);
            secondaryTextColor = colors.getColor(5, 0);
            secondaryTextInverseColor = colors.getColor(6, 0);
            backgroundColor = colors.getColor(7, 0);
            disabledTextColor = colors.getColor(8, 0);
            hintTextColor = colors.getColor(9, 0);
            transparentBackgroundColor = colors.getColor(10, 0);

            alertListItemTextColor = colors.getColor(11, 0);

            colors.recycle();
            highlightColor = 0xFFF44336;
            dimColor = 0xFFEF9A9A;

            clockTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/AndroidClockMono-Bold.ttf");
            lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");

            // Pref "30" overrides the event colour. Otherwise it is yellow on a dark background
            // and blue on a light one. The faded variant has 0.4 of its saturation.
            eventColor = prefs.getInt("30", ColorUtils.isDarkColor(backgroundColor) ? 0xFFFFFF00 : 0xFF2196F3);
            eventColorFaded = ColorUtils.scaleSaturation(eventColor, 0.4f);
        }
    }

    private void handlePendingMenuAction() {
        // Starts the screen chosen in the drawer with its request code: calendars 2, purchase 10,
        // settings 1, agenda 4. The sentinel is then reset, so an unknown action is simply
        // dropped.
        switch (pendingMenuAction) {
            case R.drawable.ic_dashboard_grey600:
                final Intent showCals = new Intent(CalActivity.this, CalendarsActivity.class);
                startActivityForResult(showCals, 2);
                overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
                break;
            case R.drawable.ic_pro_version:
                final Intent pro = new Intent(CalActivity.this, PurchaseActivity.class);
                startActivityForResult(pro, 10);
                break;
            case R.drawable.ic_settings_grey600:
                final Intent prefIntent = new Intent(CalActivity.this, SettingsActivity.class);
                startActivityForResult(prefIntent, 1);
                overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
                break;
            case R.drawable.ic_view_agenda:
                final Intent intent = new Intent(CalActivity.this, AgendaActivity.class);
                intent.putExtra("curr", CalActivity.currentDate.getMillis());
                startActivityForResult(intent, 4);
                overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
                break;
        }
        pendingMenuAction = Integer.MIN_VALUE;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

    private void setupPagerLayoutListener(final View view) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        // Waits for the first layout so the pager has a size before its screen is set. The
        // listener removes itself, which makes this run once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateTitle(viewMode);
                if (pager == null) {
                    pager = (HorizontalPager) findViewById(R.id.pager);
                }
                // View mode to screen index: day 1 goes to 0, week 4 to 2, and month 2 (or any
                // other value) to 1.
                if (viewMode == 1) {
                    pager.setCurrentScreen(0);
                } else if (viewMode == 4) {
                    pager.setCurrentScreen(2);
                } else {
                    pager.setCurrentScreen(1);
                }
                EventBus.getBus().post(new ViewChangeEvent(viewMode, 2));

                // The removal method was renamed in Jelly Bean, so the old name is only used below
                // that level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    removeLayoutListener(view);
                }

                setBackgroundImage(backgroundImageUri == null || backgroundImageUri.isEmpty());

                // First run opens the tutorial. Otherwise release notes appear after a one-second
                // delay, but not while a permission prompt is pending.
                if (firstRun) {
                    final Intent tutor = new Intent(CalActivity.this, TutorialActivity.class);
                    startActivityForResult(tutor, 11);
                    overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
                } else if (!permissionPromptPending) {
                    try {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showReleaseNotesIfUpdated(CalActivity.this);
                            }
                        }, 1000L);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                if (prefs == null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(CalActivity.this);
                }
                EventBus.getBus().post(new ViewChangeEvent(viewMode, 5));
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            private void removeLayoutListener(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Shows release notes once per update for a fixed set of languages. The stored "CURREL"
     * version is updated before the language check, so other languages are marked as seen without
     * any notes shown.
     */
    public static void showReleaseNotesIfUpdated(final Context context) {
        int currentVersionCode = 0;
        try {
            currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
           // Should never happen.
        }
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        final int versionSeen = prefs.getInt("CURREL", 0);

        // Once a version code at or above the fixed threshold is stored, this branch no longer
        // runs.
        if (versionSeen == 0 || versionSeen < 1019090000) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("CURREL", currentVersionCode);
            editor.apply();
            String language = Locale.getDefault().getLanguage();
            if (language != null) {
                switch (language) {
                    case "en":
                    case "it":
                    case "nl":
                    case "hi":
                    case "sv":
                    case "no":
                    case "fi":
                    case "da":
                        startReleaseNotes(context);
                        break;
                }
            }
        }
    }

    /**
     * Any failure to start the notes activity is ignored.
     */
    public static void startReleaseNotes(final Context context) {
        try {
            final Intent releaseNotes = new Intent(context, ReleaseNotesActivity.class);
            context.startActivity(releaseNotes);
        } catch (Exception e) {
        }
    }

    private void setBackgroundImage(final boolean defaultImage) {
        final ImageView backgroundImageView = (ImageView) findViewById(R.id.background_img);
        try {
            if (defaultImage) {
                backgroundImageView.setImageResource(defaultBackgroundRes);
            } else {
                if (backgroundImageUri.startsWith("drawable://")) {
                    try {
                        // Parses the resource id after the prefix. A non-numeric id or a missing
                        // resource shows the default image.
                        backgroundImageView.setImageResource(Integer.valueOf(
                                backgroundImageUri.substring("drawable://".length())));
                    } catch (NumberFormatException ne) {
                        backgroundImageView.setImageResource(defaultBackgroundRes);
                    } catch (Resources.NotFoundException nfe) {
                        backgroundImageView.setImageResource(defaultBackgroundRes);
                    }
                } else {
                    backgroundImageView.setImageResource(R.drawable.progress_animation);

                    // The spinner stays centred, and the loaded bitmap switches to CENTER_CROP so
                    // it fills the view.
                    backgroundImageView.setScaleType(ImageView.ScaleType.CENTER);
                    ImageLoader.getInstance().loadImage(backgroundImageUri, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                            backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            backgroundImageView.setImageBitmap(loadedBitmap);
                        }
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            backgroundImageView.setImageResource(defaultBackgroundRes);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                            backgroundImageView.setImageResource(defaultBackgroundRes);
                        }
                    });
                }
            }
        } catch (OutOfMemoryError e) {
            backgroundImageView.setImageResource(defaultBackgroundRes);
        }
    }

    /**
     * Day and month views show the month name. The week view walks back one day at a time until
     * the toCalendarDayOfWeek check matches firstDayOfWeek.
     */
    private void updateTitle(final int viewMode) {
        getSupportActionBar();

        Locale.getDefault();

        String title;
        // Day and month views just show the month name of currentDate.
        if (viewMode == 2 || viewMode == 1) {
            title = ColorUtils.capitalize(currentDate.monthOfYear().getAsText());
        } else {
            // Example with Sunday as the first day: from a Wednesday, the loop steps back three
            // days. The end is seven days later minus one millisecond, which is the last instant
            // of the Saturday.
            MutableDateTime monday = new MutableDateTime(currentDate);

            while (ColorUtils.toCalendarDayOfWeek(monday.getDayOfWeek()) != CalActivity.firstDayOfWeek) {
                monday.addDays(-1);
            }

            MutableDateTime sunday = new MutableDateTime(monday);
            sunday.addDays(7);
            sunday.addMillis(-1);

            // A week that crosses a month boundary shows both short month names joined by a
            // hyphen.
            if (monday.getMonthOfYear() != sunday.getMonthOfYear()) {
                title =   ColorUtils.capitalize(monday.monthOfYear().getAsShortText()) + "-" + ColorUtils.capitalize(sunday.monthOfYear().getAsShortText());
            } else {
                title = ColorUtils.capitalize(monday.monthOfYear().getAsText());
            }
        }

        final String month = title;
        // The year always comes from currentDate, even when the week shown starts in the previous
        // year.
        final SpannableString displayDate = new SpannableString(month + " " + String.valueOf(currentDate.getYear()));

        // Month name in regular sans-serif and year in thin sans-serif, both 22dp. The span
        // offsets depend on the single space between them.
        displayDate.setSpan(new TextAppearanceSpan("sans-serif", Typeface.NORMAL, (int) (22 * density), null, null), 0, month.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        displayDate.setSpan(new TextAppearanceSpan("sans-serif-thin", Typeface.NORMAL, (int) (22 * density), null, null), month.length() + 1, displayDate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (showWeekNumbers) {
            final String weekNum;
            if (viewMode == 4 || viewMode == 1) {
                // Day and week views show currentDate's ISO week number. Month view shows the
                // weeks of the first and last day of the month joined by an arrow, and the label
                // goes on its own line above the date.
                weekNum = getResources().getString(R.string.week_short) + " " + String.valueOf(currentDate.getWeekOfWeekyear());
            } else {
                LocalDate firstDayNew = new LocalDate(currentDate).withDayOfMonth(1);
                LocalDate lastDayNew = new LocalDate(currentDate).dayOfMonth().withMaximumValue();
                weekNum = String.format("%s %d \u21d2 %d", getString(R.string.week_short), firstDayNew.getWeekOfWeekyear(), lastDayNew.getWeekOfWeekyear());
            }
            final SpannableString weekNumber = new SpannableString(weekNum);
            weekNumber.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, (int) (11 * density), null, null), 0, weekNumber.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            final SpannableStringBuilder stackBuilder = new SpannableStringBuilder();
            stackBuilder.append(weekNumber);
            stackBuilder.append("\n");
            stackBuilder.append(displayDate);
            titleView.setText(stackBuilder);
        } else {
            titleView.setText(displayDate);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 1: // settings
                if (resultCode == RESULT_OK) {
                    // Settings that return OK broadcast a refresh and rebuild the activity.
                    // Permissions are checked again either way.
                    sendRefreshBroadcasts(this);
                    recreate();
                }
                requestPermissionsIfNeeded();
                break;
            case 2: // calendars
                recreate();
                break;
            case 3: // event edit
                if (resultCode == RESULT_OK) {
                    // Sets bit 2 on the mode, so week 4 becomes 6, day 1 becomes 3 and month stays
                    // 2.
                    EventBus.getBus().post(new RefreshEvent(viewMode | 2));
                }
                break;
            case 4: // agenda
                if (currentDate != null) {
                    // After the agenda, a ViewChangeEvent for month is posted and the title is
                    // redrawn.
                    EventBus.getBus().post(new ViewChangeEvent(2, 2));
                }
                updateTitle(viewMode);
                break;
            case 5: // background image
                if (resultCode == RESULT_OK) {
                    setBackgroundImage(false);
                }
                break;
            case 6: // Google Play services
                if (resultCode != RESULT_OK) {
                    // The Play services error dialog uses request code 6, so a result other than
                    // OK runs the check again.
                    checkGooglePlayServices();
                }
                break;
            case 9: // task edit
                EventBus.getBus().post(new RefreshEvent(viewMode | 2));
                break;
            case 10: // purchase
                if (resultCode == RESULT_OK) {
                    requestPermissionsIfNeeded();
                    // A finished purchase rebuilds the drawer so the pro entry shows its new
                    // title.
                    buildDrawerItems();
                }
                break;
            case 11: // tutorial
                requestPermissionsIfNeeded();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        // The drawer toggle has to be told about configuration changes. Views learn of them from
        // the posted OrientationChangedEvent.
        drawerToggle.onConfigurationChanged(config);
        EventBus.getBus().post(new OrientationChangedEvent());
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        try {
             // Calls startSyncAnimation whenever the menu is prepared while a sync is flagged.
             // That call clears syncStopping and cancels a pending delayed stop.
             if (syncInProgress) {
                  startSyncAnimation();
             }
             // While the drawer is open, today, go-to and search are hidden.
             final boolean drawerOpen = drawerLayout.isDrawerOpen(Gravity.START);
             menu.findItem(R.id.action_today).setVisible(!drawerOpen);
             menu.findItem(R.id.action_goto).setVisible(!drawerOpen);
             menu.findItem(R.id.action_search).setVisible(!drawerOpen);
             menu.findItem(R.id.action_new_image).setEnabled(true);
             // The image link entry is enabled only when a background URI is set, and it shows the
             // credit text as its title when there is one.
             menu.findItem(R.id.action_goto_image).setEnabled(backgroundImageUri == null || backgroundImageUri.isEmpty() ? false : true);
             if (backgroundCredit != null && !backgroundCredit.isEmpty()) {
                  menu.findItem(R.id.action_goto_image).setTitle(backgroundCredit);
             } else {
                 menu.findItem(R.id.action_goto_image).setTitle(getString(R.string.action_goto_image));
             }
             return super.onPrepareOptionsMenu(menu);
        } catch (NullPointerException e) {
             // A NullPointerException while preparing, for example from a missing menu item,
             // returns false so the menu is not shown.
             return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cal, menu);
        optionsMenu = menu;

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            // The SearchView uses this activity's searchable configuration.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String query) {
                    searchView.setIconified(true);
                    searchView.clearFocus();
                    menu.findItem(R.id.action_search).collapseActionView();
                    // Returning false lets the SearchView run its default submit, which starts the
                    // search. The lines above collapse the view first.
                    return false;
                }
                @Override
                public boolean onQueryTextChange(final String newText) {
                    return false;
                }
            });

            // While search is expanded, every other menu item is hidden, and they come back when
            // it collapses.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(final MenuItem item) {
                    setOtherItemsVisible(menu, item, false);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(final MenuItem item) {
                    setOtherItemsVisible(menu, item, true);
                    return true;
                }
            });
            disableActionModes(searchView);
        }
        return true;
    }

    private void setOtherItemsVisible(final Menu menu, final MenuItem except, final boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item != except) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * Walks the view tree and, for each TextView, sets the hint colour and a selection callback
     * whose onCreateActionMode returns false. Text selection therefore never opens its action bar.
     */
    private void disableActionModes(final View view) {
        if (view != null) {
            if (view instanceof TextView) {
                ((TextView)view).setHintTextColor(hintTextColor);
                ((TextView)view).setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(final ActionMode mode) {
                    }

                    @Override
                    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                        return false;
                    }
                });
            } else if (view instanceof ViewGroup) {
                final ViewGroup groupView = (ViewGroup)view;
                for (int i = 0; i < groupView.getChildCount(); i++) {
                    disableActionModes(groupView.getChildAt(i));
                }
            }
        }
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.action_today:
                // Jumps to today's date in the current view mode.
                goToDate(new LocalDate());
                break;
            case R.id.action_goto:
                showDatePicker();
                break;
            case R.id.action_sync:
                startSyncAnimation();
                // Starts the icon animation and asks for an immediate sync. syncObserver stops the
                // animation when no sync is active any more.
                requestSyncNow(CalActivity.this);
                break;
            case R.id.action_new_image:
                final Intent intent = new Intent(CalActivity.this, PictureChooseActivity.class);
                startActivityForResult(intent, 5);
                overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
                break;
            case R.id.action_goto_image:
                // Does nothing when no photo link is stored. A missing browser is ignored.
                if (backgroundLink == null || backgroundLink.isEmpty()) {
                    break;
                }
                final Intent photograph = new Intent(Intent.ACTION_VIEW, Uri.parse(backgroundLink));
                try {
                    CalActivity.this.startActivity(photograph);
                } catch (ActivityNotFoundException e) {
                }
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Asks for an expedited manual sync of every collected calendar account, the Evernote and
     * Facebook accounts when set, and, when tasks are on, every Google account on the tasks
     * provider authority.
     */
    public static void requestSyncNow(Context context) {
        final Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        try {
            Iterator<Account> it = calendarSyncAccounts.iterator();
            while (it.hasNext()) {
                ContentResolver.requestSync(it.next(), CalendarContract.AUTHORITY, settingsBundle);
            }
        } catch (ConcurrentModificationException e) {}
        if (evernoteAccount != null) {
            ContentResolver.requestSync(evernoteAccount, CalendarContract.AUTHORITY, settingsBundle);
        }
        if (facebookAccount != null) {
            ContentResolver.requestSync(facebookAccount, CalendarContract.AUTHORITY, settingsBundle);
        }
        if (tasksAppInstalled) {
            try {
                // The Google account list is only built while it is empty, so accounts added later
                // are not picked up in this process. A SecurityException leaves it empty.
                if (googleTaskAccounts.size() == 0) {
                    final AccountManager accountManager = AccountManager.get(context);
                    final Account[] accounts = accountManager.getAccountsByType("com.google");
                    if (accounts.length > 0) {
                        for (Account account : accounts) {
                            googleTaskAccounts.add(new Account(account.name, account.type));
                        }
                    }
                }
            } catch (SecurityException se) {
            }
            try {
                Iterator<Account> iter = googleTaskAccounts.iterator();
                while (iter.hasNext()) {
                    final Account account = iter.next();
                    // A new Account is built from the name and type of each stored account.
                    ContentResolver.requestSync(new Account(account.name, account.type), "net.torbedex.tasks.tasks.provider", settingsBundle);
                }
            } catch (ConcurrentModificationException e) {}
        }
    }

    /**
     * Moves currentDate to the target date and, when the view needs to scroll, steps currentDate
     * one unit back toward the old date and posts a one-step NavigationEvent. Example in month
     * view: a target three months ahead gives a month difference of 3, so currentDate becomes the
     * target minus one month, and NavigationEvent(1) is posted.
     */
    private void goToDate(final LocalDate date) {
        int scrollDirection = 0;
        final DateTime oldDate = new DateTime(currentDate);
        currentDate.setDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
        DurationFieldType durationType;
        if (viewMode == 1) {
            durationType = DurationFieldType.days();
            // In day view the sign of compareTo between the two instants gives the direction.
            scrollDirection = currentDate.compareTo(oldDate);
        } else if (viewMode == 2) {
            durationType = DurationFieldType.months();
            // Years are compared before months, so a later year always scrolls forward.
            scrollDirection = currentDate.getYear() - oldDate.getYear();
            if (scrollDirection == 0) {
                scrollDirection = currentDate.getMonthOfYear() - oldDate.getMonthOfYear();
            }
            // On a tablet in month view, a different day in the same month only posts a
            // ViewChangeEvent and returns without scrolling.
            if (scrollDirection == 0 && useTabletLayout && (currentDate.getDayOfMonth() != oldDate.getDayOfMonth())) {
                EventBus.getBus().post(new ViewChangeEvent(viewMode, 2));
                return;
            }
        } else {
            durationType = DurationFieldType.weeks();
            // In week view the year is compared first, then the ISO week-of-weekyear.
            scrollDirection = currentDate.getYear() - oldDate.getYear();
            if (scrollDirection == 0) {
                scrollDirection = currentDate.getWeekOfWeekyear() - oldDate.getWeekOfWeekyear();
            }
        }
        if (scrollDirection != 0) {
            // Step back one unit so the view animates onto the target date
            if (scrollDirection > 0) {
                // Forward moves post mode 6 and +1, backward moves post mode 3 and -1. When the
                // direction is 0, currentDate has still changed but nothing is posted.
                currentDate.add(durationType, -1);
                EventBus.getBus().post(new ViewChangeEvent(viewMode, 6));
                EventBus.getBus().post(new NavigationEvent(1, viewMode));
            } else {
                currentDate.add(durationType, 1);
                EventBus.getBus().post(new ViewChangeEvent(viewMode, 3));
                EventBus.getBus().post(new NavigationEvent(-1, viewMode));
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean returnValue = true;
        // With volume navigation on, the volume keys are consumed (true is returned), so the
        // volume does not change. Volume up moves back and volume down moves forward.
        if (!volumeKeyNavigation) {
            returnValue = super.onKeyDown(keyCode, event);
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    EventBus.getBus().post(new NavigationEvent(-1, viewMode));
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    EventBus.getBus().post(new NavigationEvent(1, viewMode));
                    break;
                default:
                    returnValue = super.onKeyDown(keyCode, event);
            }
        }
        return returnValue;
    }

    @Override
    public void onBackPressed() {
        if (optionsMenu != null) {
            final MenuItem searchItem = optionsMenu.findItem(R.id.action_search);
            final SearchView searchView = (SearchView) searchItem.getActionView();
            // An expanded search view is collapsed first, and only a later back press leaves.
            // IllegalStateException from the default back handling is ignored.
            if (searchView != null && !searchView.isIconified()) {
                searchItem.collapseActionView();
            } else {
                try {
                    super.onBackPressed();
                } catch (IllegalStateException e) {
                }
            }
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Sends three app-specific refresh broadcasts. Settings changes, sync completion and
     * permission grants all call this.
     */
    public static void sendRefreshBroadcasts(final Context context) {
        context.sendBroadcast(new Intent("net.torbedex.cal.REFRESH_DATA_NEW"));
        context.sendBroadcast(new Intent("net.torbedex.cal.REFRESH_DATA"));
        context.sendBroadcast(new Intent("net.torbedex.cal.REFRESH_DATA_MONTH"));
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys are read back in onCreate when savedInstanceState is not null.
        bundle.putLong("Curr", currentDate.getMillis());
        bundle.putInt("Frag", viewMode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the switch listener and clears the pager's views before dropping the reference.
        if (pager != null) {
            pager.setOnScreenSwitchListener(null);
            releaseViewResources(pager);
            pager = null;
        }
        // Static prefs is cleared here, and later users fetch it again when they find it null.
        prefs = null;
        locationReceiver = null;
        syncObserver = null;
        drawerLayout.setDrawerListener(null);
        // Disposes the shared billing and license helpers held in LicenseCheckTask and clears
        // them.
        if (LicenseCheckTask.billingHelper != null) {
            LicenseCheckTask.billingHelper.dispose();
            LicenseCheckTask.billingHelper = null;
        }
        if (LicenseCheckTask.licenseChecker != null) {
            LicenseCheckTask.licenseChecker.onDestroy();
            LicenseCheckTask.licenseChecker = null;
        }
        System.gc();
    }

    /**
     * Removes the background drawable callbacks and child views throughout the tree. AdapterView
     * is skipped because its removeAllViews throws UnsupportedOperationException.
     */
    private void releaseViewResources(final View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                releaseViewResources(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_LOCATION_CHANGE)) {
                locationReceived = true;
                // When the intent lacks the extras, fixed fallback coordinates are stored.
                latitude = intent.getDoubleExtra("LAT", 37.3894);
                longitude = intent.getDoubleExtra("LON", -122.0819);
            }
        }
    };

    /**
     * Called by the sync framework off the main thread, so UI work goes through runOnUiThread. A
     * sync counts as active if the Evernote, Facebook or any collected calendar account is
     * syncing.
     */
    private SyncStatusObserver syncObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(final int which) {
            boolean syncActive = false;
            if ((evernoteAccount != null
                    && ContentResolver.isSyncActive(evernoteAccount, CalendarContract.AUTHORITY))
                        || (facebookAccount != null
                        && ContentResolver.isSyncActive(facebookAccount, CalendarContract.AUTHORITY))) {
                syncActive = true;
            } else {
                try {
                    Iterator<Account> it = calendarSyncAccounts.iterator();
                    while (it.hasNext()) {
                        if (ContentResolver.isSyncActive(it.next(), CalendarContract.AUTHORITY)) {
                            syncActive = true;
                            break;
                        }
                    }
                } catch (ConcurrentModificationException e) {}
            }
            // When the sync has ended, the animation stops after a delay and all views refresh.
            // syncStopping stops a second delayed stop from being scheduled.
            if (!syncActive && syncInProgress && !syncStopping) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopSyncAnimation();
                        Log.e("SyncStatusObserver", "StopSync");
                        EventBus.getBus().post(new RefreshEvent(viewMode));
                        sendRefreshBroadcasts(CalActivity.this);
                    }
                });
            } else if (syncActive && !syncInProgress) {
                // A sync started elsewhere also starts the rotating icon.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startSyncAnimation();
                        Log.e("SyncStatusObserver", "StartSync");
                    }
                });
            }
        }
    };
    /**
     * Handle returned by addStatusChangeListener in onStart and released in onStop.
     */
    private Object syncStatusHandle = null;

    private BroadcastReceiver calendarCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Another app announcing a new calendar rebuilds the drawer.
            if (intent.getAction().equals("net.torbedex.tasks.CAL_CREATED")) {
                buildDrawerItems();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Everything registered here is undone in onStop, so the two methods must change together.
        EventBus.getBus().register(CalActivity.this);
        // Watches both pending and active sync states.
        syncStatusHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncObserver);

        IntentFilter createCalendarIntentFilter = new IntentFilter();
        createCalendarIntentFilter.addAction("net.torbedex.tasks.CAL_CREATED");
        registerReceiver(calendarCreatedReceiver, createCalendarIntentFilter);

        IntentFilter locationIntentFilter = new IntentFilter(ACTION_LOCATION_CHANGE);
        registerReceiver(locationReceiver, locationIntentFilter);
        // The location service runs only between onStart and onStop.
        startService(new Intent(this, LocationService.class));

        runOnUiThread(new Runnable() {
            @Override
            final public void run() {
                // Posted through runOnUiThread, so the refresh uses the viewMode current at that
                // time.
                EventBus.getBus().post(new RefreshEvent(viewMode));
            }
        });
        if (!firstRun) {
            requestPermissionsIfNeeded();
        }
    }

    // Request code 1: plain request; 2: show the location rationale dialog afterwards; 3: location granted via dialog
    private void requestPermissionsIfNeeded() {

        // Asks in one batch for the missing calendar, contacts and location permissions. Request
        // code 1 is a plain request. Code 2 means the location rationale dialog follows the system
        // prompt. When only location is missing and needs a rationale, the dialog is shown
        // directly and no system request is made.
        if (!permissionsRequested) {

            checkGooglePlayServices();

            final int basePermissionRequestCode;
            final List<String> permissionsToRequest = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(CalActivity.this, Manifest.permission.READ_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_CALENDAR);
            }
            if (ContextCompat.checkSelfPermission(CalActivity.this, Manifest.permission.WRITE_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.WRITE_CALENDAR);
            }
            if (ContextCompat.checkSelfPermission(CalActivity.this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_CONTACTS);
            }
            if (ContextCompat.checkSelfPermission(CalActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // If location needs a rationale but other permissions are missing too, location is
                // left out of the batch and code 2 is used so the dialog comes afterwards.
                if (ActivityCompat.shouldShowRequestPermissionRationale(CalActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (permissionsToRequest.size() > 0) {
                        basePermissionRequestCode = 2;
                    } else {
                        showLocationPermissionDialog(null);
                        // The dialog alone marks a prompt as pending, and the release notes wait
                        // for it.
                        permissionPromptPending = true;
                        basePermissionRequestCode = 1;
                    }
                } else {
                    permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    basePermissionRequestCode = 1;
                }
            } else {
                basePermissionRequestCode = 1;
            }
            if (permissionsToRequest.size() > 0) {
                ActivityCompat.requestPermissions(CalActivity.this,
                        permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                        basePermissionRequestCode);
                // permissionsRequested is set even when nothing was missing, and only
                // onPermissionResult clears it.
                permissionPromptPending = true;
            }
            permissionsRequested = true;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 3 comes from the dialog after earlier grants, so it forces a rebuild even if
        // location is refused.
        if (requestCode == 2) {
            showLocationPermissionDialog(grantResults);
        } else {
            onPermissionResult(requestCode == 3, grantResults);
        }
    }

    /**
     * Explains why location is needed. Allow requests location with code 3 when any earlier
     * permission was granted, and code 1 otherwise. Cancel or back ends the round through
     * onPermissionResult without forcing a rebuild.
     */
    private void showLocationPermissionDialog(final int[] grantResults) {
        new MaterialDialog.Builder(CalActivity.this)
                .theme(isDarkTheme(CalActivity.this) ? Theme.DARK : Theme.LIGHT)
                .title(R.string.location)
                .content(R.string.permission_location_text)
                .negativeText(R.string.eventedit_cancel_title)
                .positiveText(R.string.location_permission_allow)
                .iconRes(R.drawable.ic_maps_grey)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                         ActivityCompat.requestPermissions(CalActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                hasGrantedPermission(grantResults) ? 3 : 1);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, final DialogAction which) {
                         onPermissionResult(false, grantResults);
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        onPermissionResult(false, grantResults);
                    }
                })
                .show();
    }
    /**
     * True as soon as any entry is granted. A null or empty array gives false.
     */
    private boolean hasGrantedPermission(final int[] grantResults) {
        boolean result = false;
        if (grantResults != null) {
            for (final int permission : grantResults) {
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Ends a permission round so the next call can ask again. When something was granted or a
     * rebuild is forced, calendars are re-read, views are told to refresh, and the activity is
     * rebuilt.
     */
    private void onPermissionResult(final boolean forceRecreate, final int[] grantResults) {
        permissionsRequested = false;
        permissionPromptPending = false;
        if (forceRecreate || hasGrantedPermission(grantResults)) {
            refreshCalendarList(this, getContentResolver());
            sendRefreshBroadcasts(this);
            recreate();
        }
    }

    @Override
    protected void onStop() {
        // Reverses each registration made in onStart.
        EventBus.getBus().unregister(CalActivity.this);
        stopService(new Intent(this, LocationService.class));
        unregisterReceiver(locationReceiver);
        getContentResolver();
        ContentResolver.removeStatusChangeListener(syncStatusHandle);
        unregisterReceiver(calendarCreatedReceiver);
        syncStatusHandle = null;
        super.onStop();
    }

    private boolean checkGooglePlayServices() {
        boolean returnValue = false;
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(CalActivity.this);
        // Any status other than 0 (success) turns Google services off. Errors the user can resolve
        // show a dialog whose result comes back as request 6.
        if (status != 0) {
            googleServicesAvailable = false;
            if (apiAvailability.isUserResolvableError(status)) {
                showPlayServicesError(apiAvailability, status);
            }
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(CalActivity.this);
            // Once services are available, pref "x" still decides whether they are used.
            googleServicesAvailable = prefs.getBoolean("x", true);
            returnValue = true;
        }
        return returnValue;
    }
    void showPlayServicesError(final GoogleApiAvailability availability, final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                availability.getErrorDialog(CalActivity.this,
                        status, 6).show();
            }
        });
    }

    @Subscribe
    public void onPageChanged(final PageChangedEvent event) {
        // Any page change redraws the title from the current currentDate.
        updateTitle(viewMode);
    }
    @Subscribe
    public void OnRefreshCurrentView(final RefreshEvent event) {
        // A refresh aimed at the current view is posted again with the concrete view mode.
        if (event.isCurrentView()) {
            EventBus.getBus().post(new RefreshEvent(viewMode));
        }
    }

    private void showDatePicker() {
        try {
            CalendarDatePickerDialog.newInstance(new CalendarDatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                    // The picker uses 0-based months, so one is added here and one is subtracted
                    // when the picker is opened. An IllegalStateException while showing the picker
                    // is ignored.
                    final LocalDate date = new LocalDate(year, monthOfYear + 1, dayOfMonth);
                    goToDate(date);
                }
            }, currentDate.getYear(), currentDate.getMonthOfYear() - 1, currentDate.getDayOfMonth())
                    .show(getSupportFragmentManager(), "goto");
        } catch (IllegalStateException e) { }
    }

    /**
     * Rebuilds the drawer list in a fixed order: agenda, day, week and month entries; tasks; then
     * calendars grouped under account headers; then pro, settings, help and about. Calendars are
     * sorted by account name and then by access level with the highest first.
     */
    void buildDrawerItems() {
        drawerItems.clear();
        final DrawerItem viewItem = new DrawerItem();
        viewItem.id = -2;
        viewItem.title = getResources().getString(R.string.action_agenda);
        viewItem.iconOrColor = R.drawable.ic_view_agenda;
        drawerItems.add(viewItem);
        final DrawerItem dayItem = new DrawerItem();
        dayItem.id = -2;
        dayItem.title = getResources().getString(R.string.pref_day);
        dayItem.iconOrColor = R.drawable.ic_view_day;
        drawerItems.add(dayItem);
        final DrawerItem vitem = new DrawerItem();
        vitem.id = -2;
        vitem.title = getResources().getString(R.string.pref_week);
        vitem.iconOrColor = R.drawable.ic_view_week;
        drawerItems.add(vitem);
        final DrawerItem mitem = new DrawerItem();
        mitem.id = -2;
        mitem.title = getResources().getString(R.string.pref_month);
        mitem.iconOrColor = R.drawable.ic_view_month;
        drawerItems.add(mitem);
        final DrawerItem taitem = new DrawerItem();
        taitem.id = -3;
        taitem.title = getResources().getString(R.string.pref_google_tasks_title);
        taitem.iconOrColor = R.drawable.ic_view_tasks;
        drawerItems.add(taitem);

        final ContentResolver contentResolver = getContentResolver();

        Cursor cursor = null;

        try {
            // Only calendars with SYNC_EVENTS set are listed. Missing calendar permission leaves
            // the cursor null, and then the "no calendar" header is shown instead.
            cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, calendarProjection, CalendarContract.Calendars.SYNC_EVENTS + "=1", null,
                    CalendarContract.Calendars.ACCOUNT_NAME + " ASC, "
                            + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " DESC");
        } catch (SecurityException e) {
        }

        if (cursor != null && cursor.moveToFirst()) {
            String lastTitle = "";
            String lastAccountName = "";
            do {
                final DrawerItem item = new DrawerItem();
                // accountName receives the account type (column 2) and title the account name
                // (column 1). Rows with no account name are skipped.
                item.id = cursor.getLong(0);
                item.accountName = cursor.getString(2);
                item.title = cursor.getString(1);
                item.subtitle = cursor.getString(3);

                if (item.title != null) {
                    if (item.subtitle == null) {
                        item.subtitle = "";
                    }
                    if (item.accountName == null) {
                        item.accountName = "";
                    }
                    // Before Lollipop, a calendar with a stored name "36"+id uses its stored
                    // colour index "35"+id. Index 0 means the account-type default; any other
                    // index is looked up in CategoryPickerDialog.colorsById.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            && prefs != null && prefs.contains("36" + item.id)) {
                        item.iconOrColor = prefs.getInt("35" + item.id, 0);
                        if (item.iconOrColor == 0) {
                            item.iconOrColor = CalendarsActivity.getDefaultColor(item.accountName);
                        } else {
                            item.iconOrColor = CategoryPickerDialog.colorsById[item.iconOrColor][0];
                        }
                        item.subtitle = prefs.getString("36" + item.id, "");
                    } else if (!cursor.isNull(15) && (item.iconOrColor = cursor.getInt(15)) >= 1 && item.iconOrColor <= 24) {
                        item.iconOrColor = CategoryPickerDialog.colorsById[item.iconOrColor][0];
                    } else {
                        item.iconOrColor = cursor.getInt(5);
                    }
                    // VISIBLE drives the checkbox, and levels 500, 600, 700 and 800 (contributor,
                    // editor, owner and root) mark the row as writable.
                    item.visible = cursor.getInt(7) == 1;
                    final int accessLevel = cursor.getInt(6);
                    item.highlighted = accessLevel == 700 || accessLevel == 500 || accessLevel == 600 || accessLevel == 800;

                    // A header is inserted whenever the account name or type differs from the
                    // previous row. Because of the sort order, each account normally gets one
                    // header.
                    if (lastAccountName.compareTo(item.accountName) != 0 || lastTitle.compareTo(item.title) != 0) {
                        final DrawerItem headerItem = new DrawerItem();
                        // An account name whose first character is U+2006 or higher loses that
                        // character in its header. The Evernote and Facebook account names start
                        // with such a space.
                        if (item.title.substring(0, 1).compareTo("\u2006") >= 0) {
                            headerItem.title = item.title.substring(1);
                        } else {
                            headerItem.title = item.title;
                        }
                        headerItem.accountName = item.accountName;
                        headerItem.id = -1;
                        drawerItems.add(headerItem);
                    }
                    drawerItems.add(item);
                    lastTitle = item.title;
                    lastAccountName = item.accountName;
                }
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // With no calendars, a single header labelled with the "no calendar" string uses the
            // LOCAL account icon.
            DrawerItem item = new DrawerItem();
            item.title = getString(R.string.nocal);
            item.accountName = "LOCAL";
            item.id = -1;
            drawerItems.add(item);
        }
        final DrawerItem pro = new DrawerItem();
        pro.id = -4;
        // Premium users see the pro version title; everyone else sees the upgrade title.
        if (LicenseCheckTask.isPremium(this)) {
            pro.title = getResources().getString(R.string.iab_pro_version);
        }
        else {
            pro.title = getResources().getString(R.string.iab_upgrade_pro);
        }
        pro.iconOrColor = R.drawable.ic_pro_version;
        drawerItems.add(pro);
        final DrawerItem ditem = new DrawerItem();
        ditem.id = -4;
        ditem.title = getResources().getString(R.string.action_settings);
        ditem.iconOrColor = R.drawable.ic_settings_grey600;
        drawerItems.add(ditem);
        final DrawerItem help = new DrawerItem();
        help.id = -2;
        help.title = getResources().getString(R.string.action_help);
        help.iconOrColor = R.drawable.ic_help_grey600;
        drawerItems.add(help);
        final DrawerItem abt = new DrawerItem();
        abt.id = -2;
        abt.title = getResources().getString(R.string.action_about);
        abt.iconOrColor = R.drawable.ic_info_outline_grey600;
        drawerItems.add(abt);
        // Must run after every rebuild because the adapter reads drawerItems directly.
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up a calendar id in the shared drawer list and returns that row's accountName field,
     * which holds the account type. It returns "" when the id is not found or the list changes
     * during the scan.
     */
    public static String getTitleForId(final long calendarId) {
        try {
            if (drawerItems != null && !drawerItems.isEmpty()) {
                Iterator<DrawerItem> iterator = drawerItems.iterator();
                while (iterator.hasNext()) {
                    DrawerItem calRow = iterator.next();
                    if (calRow != null && calRow.id == calendarId) {
                        return calRow.accountName;
                    }
                }
            }
        } catch (ConcurrentModificationException e) { }
        return "";
    }

    /**
     * Cancels any pending delayed stop. When no sync is flagged, it starts an endless rotation of
     * one turn per 1.5 seconds and flags the sync. When a sync is already flagged, only the
     * cancellation happens.
     */
    private void startSyncAnimation() {
        syncStopping = false;
        if (syncAnimationView != null) {
            Log.e("StartSyncAnimation" , "");
            if (syncHandler != null) {
                syncHandler.removeCallbacks(stopSyncRunnable);
            }
            if (!syncInProgress) {
                if (syncRotation == null) {
                    syncRotation = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    syncRotation.setInterpolator(new LinearInterpolator());
                    syncRotation.setRepeatCount(Animation.INFINITE);
                    syncRotation.setDuration(1500L);
                }
                syncAnimationView.startAnimation(syncRotation);
                syncAnimationView.setVisibility(View.VISIBLE);
                // Fallback: stop the rotating sync icon after two minutes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the icon two minutes after it started, even if the observer never
                        // saw the sync end.
                        if (syncInProgress) {
                            Log.e("StartSyncAnimation" , "Timeout: stopping");
                            stopSyncAnimation();
                        }
                    }
                }, 120000L);
                syncInProgress = true;
            }
        }
    }
    /**
     * Stopping is delayed by five seconds through stopSyncRunnable, so short gaps between syncs do
     * not make the icon flicker. A startSyncAnimation call before then cancels the stop.
     */
    private void stopSyncAnimation() {
        if (syncInProgress && !syncStopping) {
            Log.e("StopSyncAnimation", "Stopping");
            syncStopping = true;
            if (syncHandler == null) {
                syncHandler = new Handler();
            }
            syncHandler.removeCallbacks(null);
            syncHandler.postDelayed(stopSyncRunnable, 5000L);
        }
    }
    /**
     * Static, so the sync flags and the rotation object are shared by every instance, while the
     * handler and views belong to one instance.
     */
    static boolean syncInProgress = false;
    static boolean syncStopping = false;
    static RotateAnimation syncRotation = null;
    Handler syncHandler = null;
    /**
     * Clears both flags and hides the icon. It runs after the five-second delay set in
     * stopSyncAnimation.
     */
    Runnable stopSyncRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("StopSyncAnimation", "Stopped (after delay)");
            syncInProgress = false;
            syncStopping = false;
            if (syncAnimationView != null) {
                syncAnimationView.clearAnimation();
                syncAnimationView.setVisibility(View.INVISIBLE);
            }
        }
    };
}
