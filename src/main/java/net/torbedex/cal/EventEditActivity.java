/*
 * Shows a form for one calendar event and writes it back to the Events table with an insert or an
 * update. The form is filled from the provider row named by the "id" extra, from an event Bundle,
 * or from default new-event times. onCreate loads the data, copies it into the views and into the
 * start and end MutableDateTime fields, takes a snapshot, and only then attaches the listeners.
 * From then on, the views, start, end and the shared event object together hold the edited state.
 * readViews copies the views back into event, so save and onBackPressed call it before using
 * event. For a new event, typing in the title runs the quick-add parser, and tapping a parsed
 * phrase undoes what it set.
 */
package net.torbedex.cal;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import net.torbedex.cal.FileChooser.FileChooserActivity;
import net.torbedex.cal.SpecialViews.CategoryPickerDialog;
import net.torbedex.cal.SpecialViews.ContactPickerActivity;
import net.torbedex.cal.SpecialViews.ReminderPickerDialog;
import net.torbedex.cal.Utils.AddressSuggestionLoader;
import net.torbedex.cal.Utils.AutoSuggestion;
import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.Utils.ContactItem;
import net.torbedex.cal.Utils.ContactSuggestionLoader;
import net.torbedex.cal.Utils.ThemedActivity;
import net.torbedex.cal.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import net.torbedex.cal.nlp.DateInterpreter;
import net.torbedex.cal.nlp.EventField;
import net.torbedex.cal.nlp.SpanClickListener;
import net.torbedex.cal.nlp.nlpEditText;
import net.torbedex.cal.recurrence.DurationValue;
import net.torbedex.cal.recurrence.RecurrenceRule;

import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;

/**
 * Creates, edits and deletes one event. Extras: "id" (-1 for a new event), "dfrom" (a start as
 * local wall-clock time labelled UTC; -1 or -2 for the default start), "mode" (0/7 open, 1 new,
 * 6 new all-day), "duration" (minutes, 0 for all-day) and "ics" (an EventDetails Bundle to start
 * from). Sets RESULT_OK after a save or a delete.
 */
public class EventEditActivity extends ThemedActivity {

    /** Events columns, read by position as the index comments show; add new columns at the end. */
    public static final String[] EVENT_PROJECTION = new String[] {
            Events._ID,                     //  0
            Events.CALENDAR_ID,             //  1
            Events.ORGANIZER,               //  2
            Events.TITLE,                   //  3
            Events.EVENT_LOCATION,          //  4
            Events.DESCRIPTION,             //  5
            Events.EVENT_COLOR,             //  6
            Events.DTSTART,                 //  7
            Events.DTEND,                   //  8
            Events.EVENT_TIMEZONE,          //  9
            Events.EVENT_END_TIMEZONE,      // 10
            Events.DURATION,                // 11
            Events.ALL_DAY,                 // 12
            Events.RRULE,                   // 13
            Events.RDATE,                   // 14
            Events.EXRULE,                  // 15
            Events.EXDATE,                  // 16
            Events.ORIGINAL_ID,             // 17
            Events.ORIGINAL_SYNC_ID,        // 18
            Events.ORIGINAL_INSTANCE_TIME,  // 19
            Events.ACCESS_LEVEL,            // 20
            Events.AVAILABILITY,            // 21
            Events.HAS_ALARM,               // 22
            Events.HAS_ATTENDEE_DATA,       // 23
            Events.GUESTS_CAN_MODIFY,       // 24
            Events.EVENT_COLOR_KEY,         // 25
            Events._SYNC_ID,                // 26
            Events.SELF_ATTENDEE_STATUS,    // 27
            Events.STATUS,                  // 28
            Events.SYNC_DATA1,              // 29
            Events.SYNC_DATA2,              // 30
            Events.SYNC_DATA3,              // 31
            Events.SYNC_DATA4,              // 32
            Events.SYNC_DATA5,              // 33
            Events.SYNC_DATA6,              // 34
            Events.DELETED,                 // 35
    };

    /**
     * Indexed by the position tapped in the repeat_choices list, so its order and length must
     * match that array; index 0 clears the recurrence.
     */
    private static final String[] REPEATS = {null, "FREQ=DAILY", "FREQ=WEEKLY", "FREQ=MONTHLY", "FREQ=YEARLY"};

    /**
     * Stays -1 while the event is new; save replaces it with the inserted row id so reminders and
     * attendees can be written against that row.
     */
    private long eventId;
    /**
     * Shared edited state: listeners change the reminder, attendee and attachment lists in place,
     * while title, times and flags are copied in from the views only by readViews.
     */
    private EventDetails event = new EventDetails();
    /**
     * Taken at the end of onCreate, after the views are filled, so onBackPressed can tell whether
     * anything has changed since the editor opened.
     */
    private EventSnapshot snapshot;
    private final ArrayList<CalendarInfo> calendars = new ArrayList<>();
    /**
     * Saved as EVENT_COLOR_KEY; save keeps a color only when this is above 0 and otherwise writes
     * nulls to both color columns.
     */
    private int colorIndex;
    /**
     * An ARGB value drawn by showColor; 0 falls back to the secondary text color.
     */
    private int color;
    /**
     * Held in UTC for all-day events and in the configured zone otherwise; setAllDay replaces them
     * with new objects rather than changing them in place.
     */
    private MutableDateTime start, end;
    /**
     * Set only for new events, so the title watcher never parses the title of an existing event.
     */
    private DateInterpreter interpreter;
    /**
     * True while interpret runs, so a title change made during that call does not start a second
     * pass.
     */
    private boolean interpreting;
    /** The start and length the event had before the quick-add parser changed them. */
    private long startBeforeParse, lengthBeforeParse = -1;

    /**
     * Its span click listener reports which EventField was tapped, and that field is passed to
     * undoParsed.
     */
    private nlpEditText titleView;
    private CheckBox allDayView;
    private Spinner calendarView;
    private AutoCompleteTextView locationView;
    private EditText descriptionView;
    private TextView repeatView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below run in a fixed order: calendars before the spinner selection, event
        // before start and end, the snapshot before the listeners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_edit);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The time zone, primary calendar and defaults used below are static CalActivity fields;
        // when timeZone is still null they are loaded here first.
        if (CalActivity.timeZone == null)
            CalActivity.loadSettingsAndSync(this, getContentResolver());

        titleView = (nlpEditText) findViewById(R.id.title);
        allDayView = (CheckBox) findViewById(R.id.allday);
        calendarView = (Spinner) findViewById(R.id.calendar);
        locationView = (AutoCompleteTextView) findViewById(R.id.location);
        descriptionView = (EditText) findViewById(R.id.description);
        repeatView = (TextView) findViewById(R.id.repeat);

        // Spinner position i matches calendars index i, which selectedCalendarId and the reminder
        // button rely on.
        CalendarInfo.loadCalendars(this, null, calendars);
        ArrayList<String> names = new ArrayList<>();
        for (CalendarInfo c : calendars)
            names.add(c.ownerAccount);
        calendarView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));

        Intent intent = getIntent();
        eventId = intent.getLongExtra("id", -1);
        // New events default to the primary calendar; an existing event uses the calendar its row
        // names.
        long calendarId = CalActivity.primaryCalendarId;
        if (eventId != -1) {
            calendarId = loadEvent();
        } else {
            // An ics Bundle replaces the event object whole, so setNewEventTimes is skipped and no
            // default reminder is added.
            if (intent.getBundleExtra("ics") != null)
                event = new EventDetails(intent.getBundleExtra("ics"));
            else
                setNewEventTimes(intent);
            interpreter = new DateInterpreter(false, this);
        }
        // Delete is offered only for an event that already has a row.
        findViewById(R.id.discard).setVisibility(eventId == -1 ? View.GONE : View.VISIBLE);
        // If no calendar id matches, no selection call is made and the spinner keeps its current
        // position.
        for (int i = 0; i < calendars.size(); i++)
            if (calendars.get(i).calendarId == calendarId)
                calendarView.setSelection(i);

        // All-day times are midnight UTC, so they are read in UTC to keep their calendar date.
        // Read in a zone behind UTC, that midnight would show as the previous evening.
        DateTimeZone zone = event.allDay ? DateTimeZone.UTC : DateTimeZone.forTimeZone(CalActivity.timeZone);
        start = new MutableDateTime(event.startTime, zone);
        // Math.max keeps end from falling before start, so the length the pickers compute is never
        // negative at the start.
        end = new MutableDateTime(Math.max(event.endTime, event.startTime), zone);
        titleView.setText(event.title);
        locationView.setText(event.location);
        descriptionView.setText(event.note);
        allDayView.setChecked(event.allDay);
        // Takes the state as the fields now show it; the same arguments are passed to matches in
        // onBackPressed.
        snapshot = new EventSnapshot(readViews(), eventId, selectedCalendarId(), color, colorIndex, 0, null, null, null);

        // Listeners are attached only after the views are filled, so the setChecked call above
        // does not run setAllDay and reset the times.
        setUpListeners();
        showTimes();
        showRepeat();
        showColor();
        showLists();
    }

    /** Loads the event, its reminders and attendees; returns its calendar id. */
    private long loadEvent() {
        // The primary calendar is returned when the query gives no row.
        long calendarId = CalActivity.primaryCalendarId;
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), EVENT_PROJECTION, null, null, null);
        // A null cursor returns before reminders and attendees are loaded; an empty cursor falls
        // through and still loads them.
        if (c == null) return calendarId;
        if (c.moveToFirst()) {
            calendarId = c.getLong(1);
            event.title = c.getString(3);
            event.location = c.getString(4);
            readDescription(c.getString(5));
            // A color of 0 and a colorIndex of 0 both mean no event color.
            color = c.isNull(6) ? 0 : c.getInt(6);
            // The key is stored as text and parsed back to the int that save writes with
            // String.valueOf.
            colorIndex = c.isNull(25) ? 0 : Integer.parseInt(c.getString(25));
            event.startTime = c.getLong(7);
            event.allDay = c.getInt(12) == 1;
            event.timeZone = c.getString(9);
            // Repeating rows store DURATION instead of DTEND, so the end is rebuilt from it. For
            // example, a duration whose millis are 3600000 gives an end one hour after the start.
            event.endTime = c.isNull(8) ? event.startTime + durationMillis(c.getString(11)) : c.getLong(8);
            if (!c.isNull(13)) {
                event.recurrence = new RecurrenceRule();
                event.recurrence.parse(c.getString(13));
            }
            event.accessLevel = c.getInt(20);
            event.busyStatus = c.getInt(21);
            event.organizer = c.getString(2);
        }
        c.close();
        event.loadReminders(this, eventId, 5);
        event.loadAttendees(this, eventId);
        return calendarId;
    }

    /**
     * Any exception thrown while parsing makes the length 0, so a row with neither DTEND nor a
     * readable DURATION loads as a zero-length event.
     */
    private static long durationMillis(String duration) {
        try {
            DurationValue value = new DurationValue();
            value.parse(duration);
            return value.getMillis();
        } catch (Exception e) {
            return 0;
        }
    }

    /** A description with attachments is a JSON object holding "attachments" and "notes". */
    private void readDescription(String description) {
        // The raw text stays the note unless it parses as the JSON object below, so text that
        // merely starts with a brace but is not valid JSON is kept unchanged.
        event.note = description;
        if (description == null || !description.startsWith("{")) return;
        try {
            JSONObject json = new JSONObject(description);
            // The note is replaced before attachments are read. A missing notes key gives an empty
            // note, and a missing attachments key leaves that note with no attachments.
            event.note = json.optString("notes", "");
            // attachments holds an array written as a string inside the object, as
            // writeDescription stores it, so it is parsed a second time. If one element fails, the
            // elements before it stay added.
            JSONArray arr = new JSONArray(json.getString("attachments"));
            for (int i = 0; i < arr.length(); i++) {
                Attachment a = new Attachment();
                a.setUri(arr.getJSONObject(i).optString("uri"));
                a.setMimeType(arr.getJSONObject(i).optString("mime_type"));
                event.attachments.add(a);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reverses readDescription. With no attachments the note is saved as plain text. Otherwise it
     * is wrapped in an object whose attachments value is the text of the array, with notes added
     * only when non-empty.
     */
    private String writeDescription() {
        if (event.attachments.isEmpty()) return event.note;
        try {
            JSONArray arr = new JSONArray();
            for (Attachment a : event.attachments)
                arr.put(new JSONObject().put("mime_type", a.getMimeType()).put("uri", a.getUri()));
            JSONObject json = new JSONObject().put("attachments", arr.toString());
            if (!TextUtils.isEmpty(event.note)) json.put("notes", event.note);
            return json.toString();
        } catch (JSONException e) {
            // On a JSON failure the attachments are dropped from the saved text and only the note
            // is kept.
            return event.note;
        }
    }

    /** Start and end of a new event from "dfrom", "mode" and "duration", else the defaults. */
    private void setNewEventTimes(Intent intent) {
        // A negative dfrom, such as -1 or -2, selects the default start below.
        long from = intent.getLongExtra("dfrom", -1);
        int mode = intent.getIntExtra("mode", 1);
        int duration = intent.getIntExtra("duration", CalActivity.defaultDurationMinutes);
        // Mode 6 or a duration of 0 makes the new event all-day.
        event.allDay = mode == 6 || duration == 0;
        DateTimeZone zone = DateTimeZone.forTimeZone(CalActivity.timeZone);
        MutableDateTime time;
        // At 14:37 local time the default start is 15:00; at 23:20 addHours rolls it over to 00:00
        // on the next day.
        if (from < 0) {
            // The next full hour.
            time = new MutableDateTime(zone);
            time.setMillisOfSecond(0);
            time.setSecondOfMinute(0);
            time.setMinuteOfHour(0);
            time.addHours(1);
        } else {
            // dfrom carries wall-clock fields labelled UTC. setZoneRetainFields keeps those fields
            // in the local zone, so a 09:00 start stays 09:00 local instead of shifting by the
            // zone offset.
            time = new MutableDateTime(from, DateTimeZone.UTC);
            if (!event.allDay) time.setZoneRetainFields(zone);
        }
        if (event.allDay) {
            // All-day events start at midnight UTC of the chosen date and last exactly one day.
            time = new MutableDateTime(time.getYear(), time.getMonthOfYear(), time.getDayOfMonth(), 0, 0, 0, 0, DateTimeZone.UTC);
            event.startTime = time.getMillis();
            event.endTime = event.startTime + DateUtils.DAY_IN_MILLIS;
        } else {
            event.startTime = time.getMillis();
            // duration is in minutes, and MINUTE_IN_MILLIS is a long, so the product is computed
            // in long. For example, 60 gives an end 3600000 ms after the start.
            event.endTime = event.startTime + duration * DateUtils.MINUTE_IN_MILLIS;
        }
        event.title = "";
        event.location = "";
        // A negative default reminder setting means the new event gets no reminder.
        if (CalActivity.defaultReminderMinutes >= 0) {
            Reminder r = new Reminder();
            r.minutes = CalActivity.defaultReminderMinutes;
            r.method = CalendarContract.Reminders.METHOD_ALERT;
            event.reminders.add(r);
        }
    }

    private long selectedCalendarId() {
        // Returns -1 when nothing is selected or the position is out of range, and save then stops
        // with a message.
        int position = calendarView.getSelectedItemPosition();
        return position < 0 || position >= calendars.size() ? -1 : calendars.get(position).calendarId;
    }

    /** The event as the fields show it now. */
    private EventDetails readViews() {
        // Writes into the shared event object and returns that same object.
        event.title = ColorUtils.getPlainText(titleView.getText());
        event.location = locationView.getText().toString();
        event.note = descriptionView.getText().toString();
        event.allDay = allDayView.isChecked();
        if (start != null) {
            event.startTime = start.getMillis();
            event.endTime = end.getMillis();
        }
        // Timed events are saved in the configured zone, so the zone the row had before is
        // replaced on save.
        event.timeZone = event.allDay ? "UTC" : CalActivity.timeZone.getID();
        return event;
    }

    /** A tapped chip gives its phrase back to the title and undoes what the phrase set. */
    private void undoParsed(EventField field) {
        // lengthBeforeParse stays -1 until the first successful parse, so before that there is
        // nothing to restore.
        if (lengthBeforeParse < 0) return;
        switch (field) {
            case DATEFROM:
            case TIMEFROM:
                // Restores both ends from the values saved at the first successful parse. Example:
                // the event ran 10:00 to 11:00, then "tomorrow 3pm" was typed; tapping its date or
                // time chip puts it back to 10:00 to 11:00 on the original day.
                start.setMillis(startBeforeParse);
                end.setMillis(startBeforeParse + lengthBeforeParse);
                break;
            case DATETO:
            case TIMETO:
            case DURATION:
                // Keeps the parsed start but gives the end its length from before parsing.
                end.setMillis(start.getMillis() + lengthBeforeParse);
                break;
            case RECURRENCY:
            case UNTILDATE:
                event.recurrence = null;
                break;
            case ALLDAY:
                // Unchecking runs setAllDay(false) through the checkbox listener, which moves the
                // start to 09:00 on the same date.
                allDayView.setChecked(false);
                break;
        }
        showTimes();
        showRepeat();
    }

    private void setUpListeners() {
        titleView.setSpanClickedListener(new SpanClickListener() {
            public void onSpanClick(EventField field) {
                undoParsed(field);
            }
        });
        // Parses only for new events, and never while a parse is already running.
        titleView.addTextChangedListener(new SearchWatcher() {
            public void afterTextChanged(Editable s) {
                if (interpreter != null && !interpreting) applyInterpretation((SpannableStringBuilder) s);
            }
        });
        allDayView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                setAllDay(checked);
            }
        });
        View.OnClickListener dateClick = new View.OnClickListener() {
            public void onClick(View v) {
                // One listener serves both date views; the id of the clicked view chooses which
                // field the picker edits.
                final MutableDateTime which = v.getId() == R.id.date_from ? start : end;
                CalendarDatePickerDialog.newInstance(new CalendarDatePickerDialog.OnDateSetListener() {
                    public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                        // The length is taken before the change, so moving the start carries the
                        // end along, while moving the end alone changes the length. Example:
                        // Monday 10:00 to 11:00 with the start moved to Wednesday ends at 11:00 on
                        // Wednesday.
                        long length = end.getMillis() - start.getMillis();
                        // The picker counts months from 0 and Joda counts from 1, hence the +1
                        // here and the -1 when the picker is opened.
                        which.setDate(year, monthOfYear + 1, dayOfMonth);
                        if (which == start) end.setMillis(start.getMillis() + length);
                        showTimes();
                    }
                }, which.getYear(), which.getMonthOfYear() - 1, which.getDayOfMonth()).show(getSupportFragmentManager(), "date");
            }
        };
        findViewById(R.id.date_from).setOnClickListener(dateClick);
        findViewById(R.id.date_to).setOnClickListener(dateClick);
        View.OnClickListener timeClick = new View.OnClickListener() {
            public void onClick(View v) {
                final MutableDateTime which = v.getId() == R.id.time_from ? start : end;
                new TimePickerDialog(EventEditActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        long length = end.getMillis() - start.getMillis();
                        // The end may be set earlier than the start here; save later makes such an
                        // end equal to the start.
                        which.setTime(hourOfDay, minute, 0, 0);
                        if (which == start) end.setMillis(start.getMillis() + length);
                        showTimes();
                    }
                }, which.getHourOfDay(), which.getMinuteOfHour(), android.text.format.DateFormat.is24HourFormat(EventEditActivity.this)).show();
            }
        };
        findViewById(R.id.time_from).setOnClickListener(timeClick);
        findViewById(R.id.time_to).setOnClickListener(timeClick);

        repeatView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only plain daily, weekly, monthly or yearly rules can be chosen here, and a
                // detailed rule loaded from the row is replaced by whichever one is picked.
                new AlertDialog.Builder(EventEditActivity.this)
                        .setItems(R.array.repeat_choices, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (REPEATS[which] == null) {
                                    event.recurrence = null;
                                } else {
                                    event.recurrence = new RecurrenceRule();
                                    event.recurrence.parse(REPEATS[which]);
                                }
                                showRepeat();
                            }
                        }).show();
            }
        });
        findViewById(R.id.color_frame).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CategoryPickerDialog.create(1, 0, new CategoryPickerDialog.OnColorSelectedListener() {
                    public void onColorPicked(int index) {
                        colorIndex = CategoryPickerDialog.getUserColorId(index);
                        // Index 0 sets color to 0, so showColor falls back to the default tint.
                        color = index == 0 ? 0 : CategoryPickerDialog.getUserColor(index);
                        showColor();
                    }
                }).show(getSupportFragmentManager(), "color");
            }
        });
        findViewById(R.id.add_reminder).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the allowed reminder methods of the selected calendar, with position 0
                // when nothing is selected; an unset value of 0 is treated as 1.
                CalendarInfo calendar = calendars.isEmpty() ? null : calendars.get(Math.max(0, calendarView.getSelectedItemPosition()));
                int methods = calendar == null || calendar.allowedMethods == 0 ? 1 : calendar.allowedMethods;
                ReminderPickerDialog.newInstance(EventEditActivity.this, new ReminderPickerDialog.OnReminderSetListener() {
                    public void onReminderSet(ReminderPickerDialog dialog, int minutes, int method, String description) {
                        Reminder r = new Reminder();
                        r.minutes = minutes;
                        r.method = method;
                        event.reminders.add(r);
                        showLists();
                    }
                }, 15, CalendarContract.Reminders.METHOD_ALERT, true, !allDayView.isChecked(), methods)
                        .show(getSupportFragmentManager(), "reminder");
            }
        });

        final EventEntryAdapter places = new EventEntryAdapter(this, R.layout.edit_event_row);
        final AddressSuggestionLoader addresses = new AddressSuggestionLoader(this, null, null);
        locationView.setAdapter(places);
        locationView.addTextChangedListener(new SearchWatcher() {
            public void afterTextChanged(Editable s) {
                // When a suggestion is chosen, completion writes it into the field itself, and
                // skipping that change avoids a new search for the chosen text.
                if (locationView.isPerformingCompletion()) return;
                addresses.search(s.toString(), new AddressSuggestionLoader.AddressResultsCallback() {
                    public void onResults(AutoSuggestion[] items) {
                        places.setEntries(items);
                    }
                });
            }
        });

        final AutoCompleteTextView attendeeView = (AutoCompleteTextView) findViewById(R.id.attendee);
        final EventSuggestionAdapter people = new EventSuggestionAdapter(this, R.layout.edit_event_row);
        final ContactSuggestionLoader contacts = new ContactSuggestionLoader(this);
        attendeeView.setAdapter(people);
        attendeeView.addTextChangedListener(new SearchWatcher() {
            public void afterTextChanged(Editable s) {
                if (attendeeView.isPerformingCompletion()) return;
                contacts.search(s.toString(), new ContactSuggestionLoader.ContactsResultsCallback() {
                    public void onResults(ContactItem[] items) {
                        people.setItems(items);
                    }
                });
            }
        });
        attendeeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current items, as filled by the last contact
                // search.
                String email = people.items[position].getEmail();
                if (email == null) {
                    // Without an email the contact's details go into the notes.
                    descriptionView.append(people.getDescription(position));
                } else {
                    // The first address, without the envelope sign.
                    addAttendee(people.getTitle(position), email.split("\n")[0].substring(2));
                }
                attendeeView.setText("");
            }
        });
        findViewById(R.id.contact_picker).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 1 is handled in onActivityResult as a picked attendee, and code 2
                // below as a chosen attachment.
                startActivityForResult(new Intent(EventEditActivity.this, ContactPickerActivity.class), 1);
            }
        });
        findViewById(R.id.add_attachment).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(EventEditActivity.this, FileChooserActivity.class), 2);
            }
        });

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel goes through the same unsaved-changes check as the back key.
                onBackPressed();
            }
        });
        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(EventEditActivity.this)
                        .setMessage(R.string.eventedit_delete_title)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes the row at once without saving pending edits, and sets
                                // RESULT_OK just as a save does.
                                getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), null, null);
                                setResult(RESULT_OK);
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }

    /** Fills the event from what the quick-add parser found in the title. */
    private void applyInterpretation(SpannableStringBuilder text) {
        interpreting = true;
        boolean found = interpreter.interpret(text);
        interpreting = false;
        if (!found) return;
        // The current length is kept, so a parsed start alone moves the whole event without
        // changing how long it lasts.
        long length = end.getMillis() - start.getMillis();
        // Only the first successful parse records these values, so undoParsed always returns to
        // the event as it was before any phrase was typed.
        if (lengthBeforeParse < 0) {
            startBeforeParse = start.getMillis();
            lengthBeforeParse = length;
        }
        // Checking the box runs setAllDay, which replaces start and end with UTC midnight objects
        // before the parsed dates below are applied; the box being already checked changes
        // nothing.
        if (interpreter.isAllDay()) allDayView.setChecked(true);
        if (interpreter.hasFromDate())
            start.setDate(interpreter.getFromYear(), interpreter.getFromMonth() + 1, interpreter.getFromDayOfMonth());
        // A parsed time is ignored when the event is all-day.
        if (interpreter.hasFromTime() && !allDayView.isChecked())
            start.setTime(interpreter.getFromHour(), interpreter.getFromMinute(), 0, 0);
        // The end follows the new start with the old length unless an explicit end or a duration
        // overrides it below. Example: a one-hour event and "at 3pm" give 15:00 to 16:00, and
        // adding "for 30 minutes" makes it 15:00 to 15:30.
        end.setMillis(start.getMillis() + length);
        if (interpreter.hasToDate() || interpreter.hasToTime()) {
            // An explicit end beats a duration, and a to-time without a to-date is applied to the
            // end's current date.
            if (interpreter.hasToDate())
                end.setDate(interpreter.getToYear(), interpreter.getToMonth() + 1, interpreter.getToDayOfMonth());
            if (interpreter.hasToTime())
                end.setTime(interpreter.getToHour(), interpreter.getToMinute(), 0, 0);
        } else if (interpreter.hasDuration()) {
            end.setMillis(start.getMillis() + interpreter.getDurationMinutes() * DateUtils.MINUTE_IN_MILLIS);
        }
        if (interpreter.hasRecurrence())
            event.recurrence = interpreter.toRecurrenceRule(CalActivity.timeZone.getID());
        showTimes();
        showRepeat();
    }

    private void setAllDay(boolean allDay) {
        // Switching on keeps the dates and covers whole days. Mon 10:00 to Tue 11:00 local becomes
        // Mon 00:00 to Wed 00:00 UTC, shown as Mon to Tue.
        if (allDay) {
            start = new MutableDateTime(start.getYear(), start.getMonthOfYear(), start.getDayOfMonth(), 0, 0, 0, 0, DateTimeZone.UTC);
            end = new MutableDateTime(end.getYear(), end.getMonthOfYear(), end.getDayOfMonth(), 0, 0, 0, 0, DateTimeZone.UTC);
            end.addDays(1);
        } else {
            // Switching off drops the end date: the event starts at 09:00 local on the start's
            // date and lasts the default duration.
            DateTimeZone zone = DateTimeZone.forTimeZone(CalActivity.timeZone);
            start = new MutableDateTime(start.getYear(), start.getMonthOfYear(), start.getDayOfMonth(), 9, 0, 0, 0, zone);
            end = new MutableDateTime(start.getMillis() + CalActivity.defaultDurationMinutes * DateUtils.MINUTE_IN_MILLIS, zone);
        }
        showTimes();
    }

    private void showTimes() {
        // The all-day mode comes from the checkbox, not from event.allDay, because event changes
        // only when readViews runs.
        int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
        boolean allDay = allDayView.isChecked();
        // An all-day event ends at the next midnight; the last day shown is the one before.
        long lastDay = allDay ? end.getMillis() - 1 : end.getMillis();
        ((TextView) findViewById(R.id.date_from)).setText(format(start.getMillis(), dateFlags));
        ((TextView) findViewById(R.id.date_to)).setText(format(lastDay, dateFlags));
        ((TextView) findViewById(R.id.time_from)).setText(format(start.getMillis(), DateUtils.FORMAT_SHOW_TIME));
        ((TextView) findViewById(R.id.time_to)).setText(format(end.getMillis(), DateUtils.FORMAT_SHOW_TIME));
        // Time views are hidden for all-day events, since only dates apply.
        findViewById(R.id.time_from).setVisibility(allDay ? View.GONE : View.VISIBLE);
        findViewById(R.id.time_to).setVisibility(allDay ? View.GONE : View.VISIBLE);
    }

    private String format(long millis, int flags) {
        // All-day times are UTC midnights, so they are formatted in UTC to show the stored date.
        // Other times go through formatDateRange with a zero-length range because it accepts a
        // zone ID.
        if (allDayView.isChecked())
            return DateUtils.formatDateTime(this, millis, flags | DateUtils.FORMAT_UTC);
        return DateUtils.formatDateRange(this, new Formatter(), millis, millis, flags, CalActivity.timeZone.getID()).toString();
    }

    private void showRepeat() {
        // The rule's own text is shown, the same text that save writes to RRULE.
        repeatView.setText(event.recurrence == null ? getString(R.string.repeat_none) : event.recurrence.toString());
    }

    private void showColor() {
        ((ImageView) findViewById(R.id.img_color)).setColorFilter(color == 0 ? CalActivity.secondaryTextColor : color);
        ((TextView) findViewById(R.id.color)).setText(CategoryPickerDialog.lookupCategoryName(color, colorIndex));
    }

    /** Reminders, attendees and attachments, one row each; a tap on a row removes it. */
    private void showLists() {
        LinearLayout reminders = (LinearLayout) findViewById(R.id.reminders_list);
        // Each list is cleared and rebuilt from event, so calling this after any change keeps the
        // rows in step with the data.
        reminders.removeAllViews();
        for (final Reminder r : event.reminders)
            addRow(reminders, ReminderPickerDialog.describe(this, r.minutes, r.method, true, !allDayView.isChecked()), event.reminders, r);
        LinearLayout attendees = (LinearLayout) findViewById(R.id.attendees_list);
        attendees.removeAllViews();
        for (Attendee a : event.attendees)
            addRow(attendees, TextUtils.isEmpty(a.name) ? a.email : a.name + " <" + a.email + ">", event.attendees, a);
        LinearLayout attachments = (LinearLayout) findViewById(R.id.attachments_list);
        attachments.removeAllViews();
        for (Attachment a : event.attachments)
            addRow(attachments, Uri.parse(a.getUri()).getLastPathSegment(), event.attachments, a);
    }

    /**
     * remove(Object) takes out the first element equal to item, and then every list is drawn
     * again.
     */
    private void addRow(ViewGroup list, String text, final ArrayList<?> items, final Object item) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setPadding(0, 8, 0, 8);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                items.remove(item);
                showLists();
            }
        });
        list.addView(row);
    }

    /**
     * New attendees are required guests with invited status. Addresses are not checked for
     * duplicates, so the same one can be added twice.
     */
    private void addAttendee(String name, String email) {
        Attendee a = new Attendee();
        a.name = name;
        a.email = email;
        a.relationship = CalendarContract.Attendees.RELATIONSHIP_ATTENDEE;
        a.type = CalendarContract.Attendees.TYPE_REQUIRED;
        a.status = CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
        event.attendees.add(a);
        showLists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 brings a name and email from the contact picker, and code 2 a file path under
        // FILE_SELECTED; any other result, cancels included, goes to the superclass.
        if (resultCode == RESULT_OK && requestCode == 1) {
            addAttendee(data.getStringExtra("name"), data.getStringExtra("email"));
        } else if (resultCode == RESULT_OK && requestCode == 2) {
            File file = new File(data.getStringExtra("FILE_SELECTED"));
            Attachment a = new Attachment();
            a.setUri(Uri.fromFile(file).toString());
            // The MIME type comes from the file name's extension. MimeTypeMap returns null for an
            // unknown extension, and that null is stored as it is.
            a.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            event.attachments.add(a);
            showLists();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void save() {
        // Steps in order: require a calendar, copy the views into event, build the row, insert or
        // update it, write reminders and attendees under the row id, then refresh and close.
        long calendarId = selectedCalendarId();
        // With no calendar selected, nothing is written and the editor stays open.
        if (calendarId == -1) {
            Toast.makeText(this, R.string.evetedit_noinsert, Toast.LENGTH_LONG).show();
            return;
        }
        readViews();
        // An end before the start is pulled back to the start, giving a zero-length event.
        if (event.endTime < event.startTime) event.endTime = event.startTime;
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, event.title);
        values.put(Events.EVENT_LOCATION, event.location);
        values.put(Events.DESCRIPTION, writeDescription());
        values.put(Events.DTSTART, event.startTime);
        values.put(Events.ALL_DAY, event.allDay ? 1 : 0);
        values.put(Events.EVENT_TIMEZONE, event.timeZone);
        if (event.recurrence == null) {
            values.put(Events.DTEND, event.endTime);
            values.putNull(Events.DURATION);
            values.putNull(Events.RRULE);
        } else {
            // A repeating event has a duration instead of an end.
            values.putNull(Events.DTEND);
            // The length is written in whole seconds, so a 90-minute event gives P5400S and any
            // milliseconds below a second are dropped.
            values.put(Events.DURATION, "P" + (event.endTime - event.startTime) / 1000 + "S");
            values.put(Events.RRULE, event.recurrence.toString());
        }
        // Only a positive colorIndex keeps a color; otherwise both color columns are cleared even
        // when color is non-zero.
        if (colorIndex > 0) {
            values.put(Events.EVENT_COLOR_KEY, String.valueOf(colorIndex));
            values.put(Events.EVENT_COLOR, color);
        } else {
            values.putNull(Events.EVENT_COLOR_KEY);
            values.putNull(Events.EVENT_COLOR);
        }
        values.put(Events.HAS_ALARM, event.reminders.isEmpty() ? 0 : 1);
        if (eventId == -1) {
            Uri uri = getContentResolver().insert(Events.CONTENT_URI, values);
            // A failed insert returns without writing reminders or attendees and leaves the editor
            // open.
            if (uri == null) return;
            eventId = ContentUris.parseId(uri);
        } else {
            getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), values, null, null);
        }
        // Reminders and attendees need the row id, which is why they are written after the insert
        // or update.
        event.saveReminders(this, eventId, 5);
        event.saveAttendees(this, eventId);
        CalActivity.sendRefreshBroadcasts(this);
        setResult(RESULT_OK);
        finish();
    }

    /** Leaving with changes asks first. */
    @Override
    public void onBackPressed() {
        // Compares the current views and choices with the snapshot taken in onCreate; with no
        // difference the activity closes normally.
        if (snapshot.matches(readViews(), eventId, selectedCalendarId(), color, colorIndex, 0, null, null, null)) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.eventedit_cancel_title)
                .setPositiveButton(R.string.eventedit_discard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Discarding finishes without setting a result.
                        finish();
                    }
                })
                .setNegativeButton(R.string.eventedit_keep_editing, null).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through the same unsaved-changes check as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A TextWatcher that only needs afterTextChanged. */
    private abstract static class SearchWatcher implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
