/*
 * Imports the events of an .ics file opened with a VIEW intent into a device calendar the user
 * picks from a spinner. Only premium users get past onCreate, and the calendar list must load and
 * hold at least one entry. onCreate parses the file once only to count events and keep the first.
 * If there is exactly one, it opens the event editor and closes. Otherwise the Done button parses
 * the file again and inserts each event through saveEvent. In both passes the listener receives a
 * null event to mark the end.
 */
package net.torbedex.cal.ICS;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.crashlytics.android.Crashlytics;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.TimeZone;

import net.torbedex.cal.Attachment;
import net.torbedex.cal.LicenseCheckTask;
import net.torbedex.cal.CalActivity;
import net.torbedex.cal.EventDetails;
import net.torbedex.cal.CalendarInfo;
import net.torbedex.cal.EventEditActivity;
import net.torbedex.cal.PurchaseActivity;
import net.torbedex.cal.R;
import net.torbedex.cal.SpecialViews.CategoryPickerDialog;
import net.torbedex.cal.Utils.ThemedActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IcsReceiveActivity extends ThemedActivity {
    /**
     * Static, so it outlives a single activity instance. loadCalendars fills it, and the spinner
     * adapter and findCalendar both read it by position or id.
     */
    private static final ArrayList<CalendarInfo> calendars = new ArrayList<>();

    TextView eventCountView;
    /**
     * Counts events in the first pass, which decides whether the editor opens. It is reset on Done
     * and then counts saved events instead.
     */
    int importedCount = 0;
    Button doneButton;
    /**
     * Set from the stored primary calendar and then by the spinner listener. saveEvent reads its
     * calendarId, allowedMethods and label.
     */
    CalendarInfo selectedCalendar;
    /**
     * Built near the end of onCreate, before the user can press Done, so the show() call in
     * onClick finds it set.
     */
    private MaterialDialog progressDialog = null;
    /**
     * Keeps the first event of the counting pass, which is passed to the editor when the file
     * holds exactly one event.
     */
    EventDetails firstEvent = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ics_receive);
        // The cached density is what bindView multiplies to get its 6 dp offsets.
        if (CalActivity.density == 0)
            CalActivity.density = getResources().getDisplayMetrics().density;
        // Non-premium users are sent to the purchase screen and this activity closes without
        // reading the file.
        if(!LicenseCheckTask.isPremium(this)){
            startActivity(new Intent(this, PurchaseActivity.class));
            finish();
        }else{
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            Crashlytics.setBool("Pro", sp.getBoolean("14", false));
            Crashlytics.setBool("Lic", sp.getBoolean("18", false));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            Intent intent = getIntent();
            String action = intent.getAction();
            final Uri data = intent.getData();

            // loadCalendars runs first. The activity then closes if it fails, finds no calendars,
            // the action is not VIEW or no URI came with the intent.
            if (!CalendarInfo.loadCalendars(this, null, calendars) || calendars.size() == 0 || !TextUtils.equals(action, Intent.ACTION_VIEW) || data == null) {
                finish();
            } else {
                // readEvents below needs CalActivity.timeZone for its zone id, so settings are
                // loaded if it is still unset.
                if (CalActivity.timeZone == null)
                    CalActivity.loadSettingsAndSync(this, getContentResolver());

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(R.string.import_ics_file);
                final Spinner spinner = (Spinner) findViewById(R.id.spinner_nav);
                spinner.setAdapter(new CalendarSpinnerAdapter(this, R.layout.cal_spinner));

                // The preference is stored as a string. Its default of -1 matches no calendar, so
                // findCalendar returns null and the spinner starts at position 0.
                CalActivity.primaryCalendarId = Long.valueOf(sp.getString("l", "-1"));
                selectedCalendar = findCalendar(CalActivity.primaryCalendarId);
                spinner.setSelection(selectedCalendar == null ? 0 : calendars.indexOf(selectedCalendar) == -1 ? 0 : calendars.indexOf(selectedCalendar));

            /* Spinner cals */
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        selectedCalendar = calendars.get(position);
                        // A colorIndex of 0 means the calendar's own color. Any other index picks
                        // the first entry of that row in colorsById.
                        int color = (selectedCalendar.colorIndex == 0) ? selectedCalendar.color : CategoryPickerDialog.colorsById[selectedCalendar.colorIndex][0];
                        spinner.setBackgroundColor(color);
                    }

                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });

                TextView nameView = (TextView) findViewById(R.id.filename);
                nameView.setText(data.getLastPathSegment());
                eventCountView = (TextView) findViewById(R.id.eventno);
                eventCountView.setText("0");
                doneButton = (Button) findViewById(R.id.done);

                // Done performs the real import: it re-reads the file from the start and saves
                // each event into the selected calendar.
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the first pass's count lets the counter now show saved events.
                        eventCountView.setText("0");
                        importedCount = 0;
                        ICalCalendar calendar;
                        progressDialog.show();

                        try {
                            calendar = new ICalCalendar();
                            calendar.readEvents(getContentResolver(), data, CalActivity.timeZone.getID(), new EventListener() {
                                        @Override
                                        public void onEvent(EventDetails event) {
                                            // A null event marks the end of the file. Disabling
                                            // the button stops the same file from being imported
                                            // twice.
                                            if (event == null) {
                                                if (progressDialog != null)
                                                    progressDialog.dismiss();
                                                doneButton.setText(R.string.import_ics_imported);
                                                doneButton.setEnabled(false);
                                            } else {
                                                saveEvent(event);
                                                importedCount++;
                                                eventCountView.setText(String.valueOf(importedCount));
                                            }
                                        }
                                    }
                            );
                        } catch (ICalException | FileNotFoundException | SecurityException e) {
                            Crashlytics.log(e.getMessage());
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            // If storage read permission is missing, it asks for storage
                            // permission and closes. Otherwise it shows the error text with the
                            // exception message and closes.
                            if (ContextCompat.checkSelfPermission(IcsReceiveActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(IcsReceiveActivity.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                                finish();
                            } else {
                                Toast.makeText(getBaseContext(), getString(R.string.import_ics_error) + e.getMessage(), Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    }
                });
                // Dark or light follows the activity theme. The progress is indeterminate until
                // the end-of-file callback dismisses it.
                progressDialog = new MaterialDialog.Builder(this).theme(isDarkTheme(this) ? Theme.DARK : Theme.LIGHT).content(R.string.iab_wait).progress(true, 0).build();
                progressDialog.show();

                try {
                    // Counting pass only: events are tallied and the first is kept, but nothing is
                    // written to a calendar.
                    ICalCalendar calendar = new ICalCalendar();
                    calendar.readEvents(getContentResolver(), data, CalActivity.timeZone.getID(), new EventListener() {
                                @Override
                                public void onEvent(EventDetails event) {
                                    if (event == null) {
                                        if (progressDialog != null)
                                            progressDialog.dismiss();
                                        // With exactly one event the user reviews it in the editor
                                        // instead of pressing Done; with zero or several, the
                                        // screen waits for Done.
                                        if (importedCount == 1)         // if there is just one show it for editing
                                            launchEventEdit();
                                    } else {
                                        if (firstEvent == null)
                                            firstEvent = event;
                                        importedCount++;
                                        eventCountView.setText(String.valueOf(importedCount));
                                    }
                                }
                            }
                    );
                } catch (ICalException | FileNotFoundException | SecurityException e) {
                    Crashlytics.log(e.getMessage());
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    if (ContextCompat.checkSelfPermission(IcsReceiveActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(IcsReceiveActivity.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                        finish();
                    } else {
                        Toast.makeText(this, getString(R.string.import_ics_error) + e.getMessage(), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        }
    }

    // if there is just one event show it in edit view for user to review
    void launchEventEdit() {
        final Intent intent = new Intent(IcsReceiveActivity.this, EventEditActivity.class);
        // The event travels as a bundle under the "ics" extra. This activity finishes right after
        // launching, so going back does not return here.
        intent.putExtra("ics", firstEvent.toBundle());
        startActivityForResult(intent, 3);
        finish();
    }

    /**
     * Backed by the static calendars list instead of the adapter's own storage, which is why
     * getCount is overridden to that list's size.
     */
    class CalendarSpinnerAdapter extends ArrayAdapter<CalendarInfo> {
        public CalendarSpinnerAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return calendars.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView, parent, false);
        }

        /**
         * Reuses convertView when given. Dropdown rows get dark text, 6 dp offsets and the
         * calendar color behind the icon. The closed spinner gets white text with no icon
         * background, drawn on the color set by the selection listener.
         */
        public View bindView(int position, View convertView, ViewGroup parent, boolean useLargeView) {
            if (convertView == null)
                convertView = LayoutInflater.from(IcsReceiveActivity.this).inflate(R.layout.cal_spinner, parent, false);
            ImageView img = (ImageView) convertView.findViewById(R.id.icon);
            TextView tv = (TextView) convertView.findViewById(R.id.cal_name);

            final CalendarInfo calendarInfo = calendars.get(position);
            tv.setText(calendarInfo.ownerAccount);

            if (useLargeView)
                tv.setTextColor(0xFF202020);
            else
                tv.setTextColor(0xFFFFFFFF);

            // The icon is chosen by the calendar's accountName string. Unmatched values get the
            // generic account icon.
            switch (calendarInfo.accountName) {
                case "com.google":
                    img.setImageResource(R.drawable.google_logo);
                    break;
                case "com.android.exchange":
                case "com.google.android.gm.exchange":
                    img.setImageResource(R.drawable.ic_exchange_logo);
                    break;
                case CalendarContract.ACCOUNT_TYPE_LOCAL:
                    img.setImageResource(R.drawable.ic_action_phone);
                    break;
                default:
                    img.setImageResource(R.drawable.ic_account_box_white);
                    break;
            }
            if (useLargeView) {
                img.setLeft((int) (6 * CalActivity.density));
                tv.setRight((int) (6 * CalActivity.density));
                if (calendarInfo.colorIndex == 0)
                    img.setBackgroundColor(calendarInfo.color);
                else
                    img.setBackgroundColor(CategoryPickerDialog.colorsById[calendarInfo.colorIndex][0]);
            } else {
                img.setLeft(0);
                tv.setRight(0);
                img.setBackgroundColor(0);
            }
            return convertView;
        }
    }

    /**
     * Turns one parsed event into a CalendarContract.Events row in the selected calendar, inserts
     * it, then saves its attendees under the new event id.
     */
    private void saveEvent(EventDetails event) {
        // allowedMethods holds bit 1 << n for each availability n the calendar allows; an
        // availability it lacks falls back to 0.
        if ((selectedCalendar.allowedMethods & (1 << event.busyStatus)) == 0)
            event.busyStatus = CalendarContract.Events.AVAILABILITY_BUSY; // availability not supported by the calendar
        ContentValues values = new ContentValues();

        DateTimeZone zone;
        // The zone only affects how formatDuration measures start to end, not the stored millis.
        // The zone id is read as a Java one, so ids Joda lacks, such as "IST", are known too.
        if (event.allDay)
            zone = DateTimeZone.UTC;
        else
            zone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(event.timeZone));

        // These keep the event's instants. The zone only changes how the two DateTimes read when
        // formatDuration compares them.
        DateTime start = new DateTime(event.startTime, zone);
        DateTime end = new DateTime(event.endTime, zone);
        // CalendarContract wants DTEND with no DURATION for single events, and an RRULE with
        // DURATION and no DTEND for recurring ones, hence the two branches.
        if (event.recurrence == null) {
            event.startTime = start.getMillis();
            event.endTime = end.getMillis();
            values.putNull(CalendarContract.Events.RRULE);
            values.putNull(CalendarContract.Events.DURATION);
            values.put(CalendarContract.Events.DTEND, event.endTime);
        } else {
            event.startTime = start.getMillis();
            values.put(CalendarContract.Events.RRULE, event.recurrence.toString());
            values.putNull(CalendarContract.Events.DTEND);
            values.put(CalendarContract.Events.DURATION, ICalEvent.formatDuration(start, end));
        }
        values.put(CalendarContract.Events.CALENDAR_ID, selectedCalendar.calendarId);
        values.put(CalendarContract.Events.DTSTART, event.startTime);
        // All-day rows are kept in UTC.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, event.allDay ? "UTC" : event.timeZone);
        values.put(CalendarContract.Events.ALL_DAY, event.allDay ? 1 : 0);
        values.put(CalendarContract.Events.ORGANIZER, event.organizer);
        values.put(CalendarContract.Events.TITLE, event.title);
        values.put(CalendarContract.Events.EVENT_LOCATION, event.location);

        // The description is the plain note unless the event has attachments. Then it is a JSON
        // object whose "attachments" holds the array as a string, plus "notes" when the note is
        // not empty. For example: {"attachments":"[...]","notes":"hi"}.
        boolean saveAsJson = false;
        String description = "";
        try {
            JSONObject json = new JSONObject();
            if (event.attachments.size() > 0) {
                saveAsJson = true; // we always save in JSON if there are attachments
                String attachments;
                try {
                    JSONArray arr = new JSONArray();
                    for (Attachment attachment : event.attachments) {
                        JSONObject obj = new JSONObject();
                        obj.put("mime_type", attachment.getMimeType());
                        obj.put("uri", attachment.getUri());
                        obj.put("dpbx", attachment.getDropbox());
                        obj.put("filename", attachment.getFilename());
                        arr.put(obj);
                    }
                    attachments = arr.toString();
                } catch (JSONException ignored) {
                    // If building the attachment array fails, an empty string is stored under
                    // "attachments" and the note is still kept.
                    attachments = "";
                }
                json.put("attachments", attachments);
            }
            if (saveAsJson) {
                if (!TextUtils.isEmpty(event.note))
                    json.put("notes", event.note);
            }
            if (saveAsJson) {
                description = json.toString();
            } else{
                description = event.note;
            }
        } catch (JSONException ignored) {
        }
        values.put(CalendarContract.Events.DESCRIPTION, description);

        // This replaces the organizer put earlier, so the row's organizer is always the selected
        // calendar's label.
        values.put(CalendarContract.Events.ORGANIZER, selectedCalendar.label);
        // Null event colors leave the row shown in its calendar's color.
        values.putNull(CalendarContract.Events.EVENT_COLOR);
        values.putNull(CalendarContract.Events.EVENT_COLOR_KEY);
        values.put(CalendarContract.Events.ACCESS_LEVEL, event.accessLevel);
        values.put(CalendarContract.Events.AVAILABILITY, event.busyStatus);
        values.put(CalendarContract.Events.GUESTS_CAN_MODIFY, 0);
        values.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, 1);
        values.put(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS, 1);
        // STATUS is tentative when availability is tentative and confirmed otherwise.
        values.put(CalendarContract.Events.STATUS, event.busyStatus == CalendarContract.Events.AVAILABILITY_TENTATIVE ? CalendarContract.Events.STATUS_TENTATIVE : CalendarContract.Events.STATUS_CONFIRMED);
        try {
            // The last path segment of the returned URI is the new event id that attendees are
            // saved under. A SecurityException skips this event without stopping the import.
            final Uri uri = getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri != null)
                event.saveAttendees(this, Long.valueOf(uri.getLastPathSegment()));
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Linear search of the static list. Returns null when no calendar has the id, including the
     * default of -1.
     */
    private CalendarInfo findCalendar(long id) {
        for (CalendarInfo c : calendars)
            if (c.calendarId == id)
                return c;
        return null;
    }
}
