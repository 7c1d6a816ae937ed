package net.torbedex.cal.AgendaWidget;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.crashlytics.android.Crashlytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.CalendarEvent;
import net.torbedex.cal.EventBase;
import net.torbedex.cal.R;
import net.torbedex.cal.TaskEvent;
import net.torbedex.cal.tasks.TaskQueries;
import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;

/**
 * Feeds the agenda widget list. It merges calendar instances and tasks for today plus 35 days,
 * sorts them by day, and builds a row per item with a date header wherever the day changes.
 */
public class AgendaWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    public ArrayList<EventBase> items = new ArrayList<>();
    long todayJulian;
    private Context context = null;
    private Resources resources;


    public AgendaWidgetFactory(Context context, Intent intent) {
        this.context = context;

        resources = context.getResources();
        //Doesn't seem like settings loaded for background instance unless this is done
        if(CalActivity.prefs == null) {
            CalActivity.loadSettingsAndSync(context, context.getContentResolver());
        }

        // Make sure that the Joda time zone data is initialized
        JodaTimeAndroid.init(context);
    }


    private void loadEvents() {
        long nowPosix = System.currentTimeMillis();
        // Midnight of the local wall-clock date, relabelled as UTC without shifting fields, so
        // Julian day numbers follow the local date. At 23:30 local in UTC-5 the real UTC date is
        // already the next day, but the retained fields keep today's date.
        long beginTicks = (new DateTime()).withZoneRetainFields(DateTimeZone.UTC).withTime(0, 0, 0, 0).getMillis();
        long endTicks = beginTicks + 35 * DateUtils.DAY_IN_MILLIS;

        todayJulian = DateTimeUtils.toJulianDayNumber(beginTicks);
        long lastJulian = DateTimeUtils.toJulianDayNumber(endTicks);
        Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        // CONTENT_BY_DAY_URI expects the first and last Julian day as path segments, in that
        // order.
        ContentUris.appendId(builder, todayJulian);
        ContentUris.appendId(builder, lastJulian);
        Uri eventsUri = builder.build();

        ArrayList<EventBase> eventBaseArrayList = new ArrayList<>();

        Cursor eventCursor = null;
        Cursor taskCursor = null;

        try {
            // Declined invitations are dropped. END is compared to real epoch ms, so instances that
            // already ended today are left out.
            String selection = CalendarContract.Instances.VISIBLE + "=1 AND " + CalendarContract.Instances.SELF_ATTENDEE_STATUS + "!=" + CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED + " AND " + CalendarContract.Instances.END + ">=?";
            String[] selectionArgs = new String[] {String.valueOf(nowPosix)};

            // If the query throws, the cursor stays null. The event list is then simply empty, and
            // tasks still load.
            eventCursor = context.getContentResolver().query(eventsUri, CalActivity.eventProjection,
                    selection, selectionArgs, null);
        } catch (IllegalStateException | NullPointerException | SQLiteException | SecurityException e) {
            // No events can be read; the cursor stays null
        }

        if(eventCursor != null) {
            // Make sure that the Joda time zone data is initialized
            JodaTimeAndroid.init(context);
            if (eventCursor.moveToFirst()) {
                do {
                    CalendarEvent event = new CalendarEvent().fillFromCursor(context, eventCursor);
                    //File cursor of listing all instances of reccurring events for a day

                    //If multi-day instance has started already, it is included in current view - don't make multiple copies
                    if ((event.firstJulianDay < todayJulian && event.lastJulianDay < todayJulian)) {
                        //XXX: this should never occur, as we don't list any items that have passed - right?
                    } else {
                        //Filter multi-day events to the first appearance it makes
                        //We are also looking a month ahead, so as to give us room to cycle forward in time
                        if (event.firstJulianDay < todayJulian && event.lastJulianDay >= todayJulian) {
                            // A multi-day instance that began before today is not added itself.
                            // Setting its day to yesterday makes the walker below add copies
                            // starting at today. With first = today-2 and last = today+1, rows are
                            // added for today and today+1.
                            event.julianDay = todayJulian - 1;
                        } else {
                            eventBaseArrayList.add(event);
                        }

                        //Add extra, internal only copies of multi-day instance for display purposes
                        long juliandayWalker = event.julianDay;
                        // Adds one copy per following day up to the instance's last day, capped at
                        // the window's last day. For days 100..102 listed on 100, copies go to 101
                        // and 102. Each copy is made from the previous one.
                        while (juliandayWalker < event.lastJulianDay && juliandayWalker < lastJulian) {
                            event = event.copy();
                            event.julianDay = ++juliandayWalker;
                            eventBaseArrayList.add(event);
                        }
                    }
                } while (eventCursor.moveToNext());
            }
            eventCursor.close();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        //Load tasks
        if (prefs.getBoolean("17", true)) {
            boolean showCompletedTasks = prefs.getBoolean("20", false);
            String selection = TaskQueries.buildWhereClause(context, showCompletedTasks, beginTicks, endTicks, null);
            String sortOrder = TaskQueries.buildOrderClause(CalActivity.showCompletedTasks);

            try {
                taskCursor = context.getContentResolver().query(TaskQueries.InstancesContract.instancesUri,
                        CalActivity.taskProjection, selection, null, sortOrder);
            } catch (IllegalStateException | NullPointerException | SQLiteException e) {
                // On failure the message is only logged. taskCursor stays null and no tasks are
                // shown.
                Crashlytics.log(e.getMessage());
            }

            if(taskCursor != null) {
                //Handle Tasks
                if (taskCursor.moveToFirst()) {
                    do {
                        TaskEvent task = new TaskEvent().fillFromCursor(context, taskCursor);
                        //XXX: could filter out past due tasks, here, instead of in getViewAt()
                        //     but overdue tasks are normally "wanted" items.
                        eventBaseArrayList.add(task);
                    } while (taskCursor.moveToNext());
                }
                taskCursor.close();
            }
        }

        //Sort the list, by date, as the pieces don't always fetch in a sorted order
        Collections.sort(eventBaseArrayList, new Comparator<EventBase>() {
            // Sorts by julianDay ascending. Within a day, unflagged items come before flagged
            // ones, then by start time, and on equal starts tasks come before calendar events.
            @Override
            public int compare(EventBase o1, EventBase o2) {
                int retval = 0;

                if (o1.julianDay < o2.julianDay) {
                    //lesser
                    retval = -1;
                } else if (o1.julianDay == o2.julianDay) {
                    Long ticks2, ticks1;
                    boolean flagged1 = false, flagged2 = false;

                    if (o1.getClass() == TaskEvent.class) {
                        // Task start millis are compared as stored. Event starts are relabelled to
                        // UTC with fields kept, so both sides are measured in wall-clock time.
                        ticks1 = o1.start.getMillis();
                        flagged1 = o1.flagged;
                    } else
                        //Calendar Events with different time zones don't necessarily create true UTC representations
                        //So let's mentally convert them here for an apples-to-apples comparison
                        ticks1 = o1.start.withZoneRetainFields(DateTimeZone.UTC).getMillis();

                    if (o2.getClass() == TaskEvent.class) {
                        ticks2 = o2.start.getMillis();
                        flagged2 = o2.flagged;
                    } else
                        ticks2 = o2.start.withZoneRetainFields(DateTimeZone.UTC).getMillis();

                    //Flagged tasks sort after unflagged items
                    if (!flagged1 && flagged2) {
                        //o1 lesser
                        retval = -1;
                    } else if (flagged1 && !flagged2) {
                        //o1 greater
                        retval = 1;
                        //Is startTimes the same?
                    } else if ((retval = ticks1.compareTo(ticks2)) == 0) {
                        //On equal start, tasks sort before calendar events
                        if (o1.getClass() == TaskEvent.class && o2.getClass() != TaskEvent.class) {
                            //o1 lesser
                            retval = -1;
                        } else if (o1.getClass() != TaskEvent.class && o2.getClass() == TaskEvent.class) {
                            //o2 lesser
                            retval = 1;
                        }
                    }
                } else {
                    //greater
                    retval = 1;
                }
                return retval;
            }
        });

        //Swap out list
        items = eventBaseArrayList;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public RemoteViews getViewAt(int position) {
        // List may not be ready yet
        if (items.size() == 0) {
            // onDataSetChanged normally fills the list. This covers a row request that arrives
            // first. A null row is returned while nothing is loaded.
            loadEvents();
            // Still empty?
            if (items.size() == 0)
                return null;
        }

        // Positions outside the list yield a null row.
        if (position >= 0 && position < getCount()) {
            // Create ListView row
            RemoteViews rowView = new RemoteViews(context.getPackageName(), R.layout.agenda_app_widget_row);

            EventBase currentItem = items.get(position);
            //Only draw the hearder if the current ListView row is the first entry OR
            // we step between two dates
            boolean headerNeeded = false;
            if (position > 0) {
                EventBase itemAbove = items.get(position - 1);
                // Don't show JulianDays for old tasks
                headerNeeded = (currentItem.julianDay >= todayJulian && itemAbove.julianDay != currentItem.julianDay);
            } else {
                headerNeeded = true;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            //Load Colors from preferences
            int widgetBackgroundColor = prefs.getInt("24", 0xd0ffffff);
            int widgetFontColor = prefs.getInt("25", 0xff202020);

            //Load Font Scale Values
            float dateScale = prefs.getFloat("FW01", 1.0f);
            float timeScale = prefs.getFloat("FW02", 1.0f);
            float titleScale = prefs.getFloat("FW03", 1.0f);
            float descriptionScale = prefs.getFloat("FW04", 1.0f);

            //If a change in date is detected, draw it in the header
            if (headerNeeded) {
                String dateString = "";

                if (currentItem.julianDay < todayJulian) {
                    dateString = context.getString(R.string.overdue_tasks);
                } else {
                    // Converts the Julian day back to a UTC midnight and formats it with
                    // FORMAT_UTC, so the shown date matches the day number whatever the device
                    // zone is.
                    DateTime itemTime = new DateTime(DateTimeUtils.fromJulianDay(currentItem.julianDay), DateTimeZone.UTC).withTime(0, 0, 0, 0);
                    int flags = DateUtils.FORMAT_SHOW_WEEKDAY | // Show the weekday
                            DateUtils.FORMAT_SHOW_DATE |     // Show the date
                            DateUtils.FORMAT_UTC;            // Format in UTC
                    dateString = DateUtils.formatDateTime(context, itemTime.getMillis(), flags);

                    // Today's date is built the same way as in loadEvents, so equals() matches
                    // only when itemTime falls on today or tomorrow.
                    DateTime today = (new DateTime()).withZoneRetainFields(DateTimeZone.UTC).withTime(0, 0, 0, 0);
                    if (itemTime.equals(today)) {
                        dateString = context.getString(R.string.notifications_today) + " • " + dateString;
                    } else if (itemTime.equals(today.plusDays(1))) {
                        dateString = context.getString(R.string.notifications_tomorrow) + " • " + dateString;
                    }
                }
                rowView.setViewVisibility(R.id.section, View.VISIBLE);
                // Forces the header alpha to at least 0xf0. The default 0xd0ffffff becomes
                // 0xf0ffffff, so headers stay more opaque than the row body.
                rowView.setInt(R.id.section, "setBackgroundColor", widgetBackgroundColor | 0xf0000000);
                rowView.setFloat(R.id.date, "setTextSize", 16f * dateScale);
                rowView.setTextColor(R.id.date, widgetFontColor);
                rowView.setTextViewText(R.id.date, dateString.toUpperCase());
            } else {
                rowView.setViewVisibility(R.id.section, View.GONE);
            }

            rowView.setInt(R.id.body, "setBackgroundColor", widgetBackgroundColor);
            rowView.setTextColor(R.id.title, widgetFontColor);
            rowView.setTextColor(R.id.rem_time, widgetFontColor);
            rowView.setInt(R.id.has_alarm, "setColorFilter", widgetFontColor);
            rowView.setInt(R.id.has_attachment, "setColorFilter", widgetFontColor);
            rowView.setFloat(R.id.rem_time, "setTextSize", 12f * timeScale);
            rowView.setFloat(R.id.title, "setTextSize", 14f * titleScale);
            rowView.setFloat(R.id.address, "setTextSize", 12f * descriptionScale);

            // Exact class match: only CalendarEvent rows take this branch, and every other item is
            // cast to TaskEvent.
            if (currentItem.getClass() == CalendarEvent.class) {
                rowView.setTextColor(R.id.address, widgetFontColor);
                CalendarEvent currentCalendarEvent = (CalendarEvent) currentItem;
                String startTime = "";
                rowView.setViewVisibility(R.id.status, View.GONE);

                //XXX: make code DRY
                if (currentCalendarEvent.allDay) {
                    startTime = resources.getString(R.string.allday);
                    // If date is multi-day, indicate if this is the first, last or one of the middle events
                    int totalNumDays = (int) (currentCalendarEvent.lastJulianDay - currentCalendarEvent.firstJulianDay) + 1;
                    if (totalNumDays > 1) {
                        int currentDayNum = (int) (currentCalendarEvent.julianDay - currentCalendarEvent.firstJulianDay) + 1;
                        startTime += String.format(" (%d/%d %s)", currentDayNum, totalNumDays, resources.getString(R.string.days_plural));
                    }
                } else {
                    //Strip whitespace (including newlines?) and lowercase it
                    DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
                    // Timed event ranges are shown in the app-wide zone from CalActivity, not in
                    // the event's own zone.
                    df.setTimeZone(CalActivity.timeZone);
                    startTime = df.format(currentCalendarEvent.start.getMillis()).replaceAll("\\s", "").toLowerCase(); //AM/PM here
                    if (currentCalendarEvent.julianDay != currentCalendarEvent.firstJulianDay) {
                        // Marks continuation days of a timed event, for example "(-1 day)" on the
                        // day after it starts.
                        long dayOffset = currentCalendarEvent.julianDay - currentCalendarEvent.firstJulianDay;
                        int dayStringId = dayOffset == 1 ? R.string.day_singular : R.string.days_plural;
                        startTime += String.format(" (-%d %s)", dayOffset, resources.getString(dayStringId));
                    }

                    startTime += " - " + df.format(currentCalendarEvent.end.getMillis()).replaceAll("\\s", "").toLowerCase(); //AM/PM here
                    //Generate a hint if the event ends on a different day then it starts
                    if (currentCalendarEvent.julianDay != currentCalendarEvent.lastJulianDay) {
                        // Marks how many days remain until the event ends, for example "(+2 days)"
                        // two days before its last day.
                        long dayRemaining = currentCalendarEvent.lastJulianDay - currentCalendarEvent.julianDay;
                        int remainingDaysStringId = dayRemaining == 1 ? R.string.day_singular : R.string.days_plural;
                        startTime += String.format(" (+%d %s)", dayRemaining, resources.getString(remainingDaysStringId));
                    }
                }

                rowView.setInt(R.id.color_patch, "setBackgroundColor", currentCalendarEvent.color);
                rowView.setViewVisibility(R.id.rem_time, View.VISIBLE);
                if (currentCalendarEvent.hasAttachments) {
                    rowView.setViewVisibility(R.id.has_attachment, View.VISIBLE);
                } else {
                    rowView.setViewVisibility(R.id.has_attachment, View.GONE);
                }
                rowView.setTextViewText(R.id.rem_time, startTime);
                rowView.setTextViewText(R.id.title, currentCalendarEvent.title);
                if (currentCalendarEvent.description.isEmpty()) {
                    rowView.setViewVisibility(R.id.address, View.GONE);
                } else {
                    rowView.setViewVisibility(R.id.address, View.VISIBLE);
                    rowView.setTextViewText(R.id.address, currentCalendarEvent.description);
                }
                if (currentCalendarEvent.hasReminder) {
                    rowView.setViewVisibility(R.id.has_alarm, View.VISIBLE);
                } else {
                    rowView.setViewVisibility(R.id.has_alarm, View.GONE);
                }

                // Next, set a fill-in intent for clicks on the row body
                Bundle extras = new Bundle();
                extras.putLong("net.torbedex.cal.EVENT_ID", currentCalendarEvent.id);
                extras.putLong("net.torbedex.cal.EVENT_BEGIN", currentCalendarEvent.start.getMillis());
                final Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);
                rowView.setOnClickFillInIntent(R.id.body, fillInIntent);
            } else {
                TaskEvent currentTask = (TaskEvent) currentItem;
                rowView.setViewVisibility(R.id.status, View.VISIBLE);
                //XXX: can clean this up drastically
                boolean hasTime = currentTask.start.getMillis() != -1;
                // Overdue tasks show their date in place of a time, because they all sit under one
                // shared header.
                if (currentTask.julianDay < todayJulian) {
                    String dateString = DateUtils.formatDateTime(this.context, currentTask.start.getMillis(), DateUtils.FORMAT_SHOW_WEEKDAY |
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_UTC | DateUtils.FORMAT_ABBREV_WEEKDAY);
                    rowView.setViewVisibility(R.id.rem_time, View.VISIBLE);
                    rowView.setTextViewText(R.id.rem_time, dateString);
                } else if (currentTask.allDay || !hasTime) {
                    rowView.setViewVisibility(R.id.rem_time, View.GONE);
                } else {
                    DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
                    // Task times are formatted in UTC, matching the comparator, which treats task
                    // start millis as wall-clock fields without conversion.
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String startTime = df.format(currentTask.start.getMillis()).replaceAll("\\s", "").toLowerCase(); //AM/PM here
                    rowView.setViewVisibility(R.id.rem_time, View.VISIBLE);
                    rowView.setTextViewText(R.id.rem_time, startTime);
                }

                rowView.setInt(R.id.color_patch, "setBackgroundColor", currentTask.color);
                if (currentTask.hasAttachments) {
                    rowView.setViewVisibility(R.id.has_attachment, View.VISIBLE);
                } else {
                    rowView.setViewVisibility(R.id.has_attachment, View.GONE);
                }
                rowView.setTextViewText(R.id.title, (currentTask.completed ? "\uD83D\uDCC2 " : "") +
                        currentTask.title);
                rowView.setViewVisibility(R.id.address, View.GONE);

                if (currentTask.hasReminder) {
                    rowView.setViewVisibility(R.id.has_alarm, View.VISIBLE);
                } else {
                    rowView.setViewVisibility(R.id.has_alarm, View.GONE);
                }

                //Set graphic, based on flagged property
                if (currentTask.flagged)
                    rowView.setImageViewResource(R.id.status, R.drawable.ic_round_checkbox_set);
                else
                    rowView.setImageViewResource(R.id.status, R.drawable.ic_round_checkbox_unset);

                rowView.setInt(R.id.status, "setBackgroundColor", widgetBackgroundColor);

                // Next, set a fill-in intent for clicks on the row body
                Bundle extras = new Bundle();
                extras.putLong("net.torbedex.cal.EVENT_ID", currentTask.id);
                // Tasks have no instance start, so the row body passes -1 as EVENT_BEGIN.
                extras.putLong("net.torbedex.cal.EVENT_BEGIN", -1);
                final Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);
                rowView.setOnClickFillInIntent(R.id.body, fillInIntent);

                // Fill-in intent for clicks on the status checkbox, carrying the current flag state
                Bundle checkExtras = new Bundle();
                checkExtras.putLong("net.torbedex.cal.EVENT_ID", currentTask.id);
                // Sends the flag state shown at draw time: 1 when flagged, 0 otherwise.
                checkExtras.putInt("net.torbedex.tasks.STATUS", currentTask.flagged ? 1 : 0);
                checkExtras.putBoolean("net.torbedex.tasks.RECURRING", currentTask.recurring);
                checkExtras.putLong("net.torbedex.cal.EVENT_BEGIN", currentTask.start.getMillis());
                final Intent checkIntent = new Intent();
                checkIntent.putExtras(checkExtras);
                rowView.setOnClickFillInIntent(R.id.status, checkIntent);
            }

            return rowView;
        } else {
            return null;
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null makes the host use its default loading view.
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        loadEvents();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the same layout; headers are shown or hidden inside it.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


}
