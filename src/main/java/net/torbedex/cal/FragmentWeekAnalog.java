/*
 * Shows one week of calendar instances and tasks as five or seven day columns, each split into a
 * full-day pane and a timed pane. onViewCreated sets dayCount and sizes dayColumns, and setDate
 * then fixes the Julian day range [firstDay, lastDay], labels the title row and binds each column
 * to its day. refresh restarts the instance loader (id 4) and, when a tasks app is installed, the
 * task loader (id 8). onLoadFinished waits until every expected cursor has arrived, then calls
 * populateEvents. populateEvents reuses child views whose rows are still present, drops the rest
 * and appends new ones. The inner view draws the hour labels and grid behind the columns and
 * records which day was tapped.
 */
package net.torbedex.cal;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.torbedex.cal.SpecialViews.LinearLayoutMaxHeight;
import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.tasks.CursorTaskInstance;
import net.torbedex.cal.tasks.TaskCheckBox;
import net.torbedex.cal.tasks.TaskInstance;
import net.torbedex.cal.tasks.TaskQueries;
import net.torbedex.cal.tasks.TaskRowView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

/**
 * Week view that draws the hour labels and grid lines behind the day columns
 * of the full-day pane and the timed-event pane.
 */
public class FragmentWeekAnalog extends WeekBaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Julian day number of the first shown column. It stays 0 until setDate runs, and refresh
     * reads 0 as no week chosen yet.
     */
    private long firstDay;
    /**
     * Inclusive last shown day, always firstDay + dayCount - 1.
     */
    private long lastDay;
    /**
     * Set in onViewCreated from the system 24-hour setting; onDraw uses it to pick the sample text
     * that sizes the labels and the format of each hour label.
     */
    private boolean use12HourFormat;
    /**
     * Indexed [day][pane]: [i][0] is day i's full-day pane and [i][1] its timed pane. setDate
     * fills it, and populateEvents does nothing while [0][0] is still null.
     */
    private LinearLayout[][] dayColumns;

    /**
     * firstDay for which the loaders were last restarted. refresh skips reloading while it equals
     * firstDay, so setting it to 0 forces the next refresh to reload.
     */
    private long loadedFirstDay = 0;
    /**
     * Latest cursor from loader 4. The fragment only reads it and closes it in onDestroy.
     */
    private Cursor instanceCursor = null;
    /**
     * Latest cursor from loader 8, the task rows read in the second half of populateEvents.
     */
    private Cursor eventCursor = null;
    /**
     * Replaced in onViewCreated by 5 or 7 according to CalActivity.fiveDayWeek.
     */
    private int dayCount = 7;
    // bit flags of the loader ids (4, 8) whose cursors have arrived
    private int loadedCursorMask = 0;


    ///////////////////////////////////////////////////////////////////////////////////
    // Significant overrides
    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public void setDate(long d) {
        // Truncates the date to midnight UTC, then steps back to the configured first day of the
        // week. The comparison converts the Joda weekday with ColorUtils.toCalendarDayOfWeek to
        // the numbering CalActivity.firstDayOfWeek uses. With Monday first, for example, a
        // Wednesday steps back two days.
        MutableDateTime today = new MutableDateTime(d, DateTimeZone.UTC);
        today.setTime(0, 0, 0, 0);
        while (ColorUtils.toCalendarDayOfWeek(today.getDayOfWeek()) != CalActivity.firstDayOfWeek) {
            today.addDays(-1);
        }
        // Five-day mode then moves forward to Monday, whatever the first-day setting.
        // With Sunday first, for example, the week starts one day later.
        if (dayCount == 5) {
            while (today.getDayOfWeek() != DateTimeConstants.MONDAY) {
                today.addDays(1);
            }
        }
        // The Julian day comes from UTC-midnight millis, so it counts whole days. For seven days
        // the range is firstDay..firstDay+6.
        firstDay = DateTimeUtils.toJulianDayNumber(today.getMillis());
        lastDay = firstDay + dayCount - 1;
        // withZoneRetainFields keeps the local date fields but labels them UTC, so this equals
        // `today` exactly when a column falls on the local current date.
        DateTime todayDate = new DateTime().withZoneRetainFields(DateTimeZone.UTC).withTime(0, 0, 0, 0);

        // Before the view exists only firstDay and lastDay change; the columns are bound on a
        // later call.
        View v = getView();
        if (v != null) {
            LinearLayout dayTitlesPane = (LinearLayout) v.findViewById(R.id.week_title);
            LinearLayoutMaxHeight fullDayPane = (LinearLayoutMaxHeight) v.findViewById(R.id.week_fullday);
            // Caps the full-day pane at a quarter of the fragment's current height.
            fullDayPane.setMaxHeight(v.getHeight() / 4);
            LinearLayout dayPane = (LinearLayout) v.findViewById(R.id.week_day);
            if (dayTitlesPane != null && fullDayPane != null && dayPane != null) {
                // childView indexes the panes' children, while i counts days. Skipping the
                // separators means seven days use children 0, 1, 2, 4, 5, 6 and 8.
                int childView = 0;
                for (int i = 0; i < dayCount; i++) {
                    dayColumns[i][0] = (LinearLayout) fullDayPane.getChildAt(childView);
                    dayColumns[i][1] = (LinearLayout) dayPane.getChildAt(childView);
                    if (dayColumns[i][0] != null) {
                        // The tag carries the day's start millis; FullDayPane reads it as a Long
                        // on a long press to prefill a new entry.
                        dayColumns[i][0].setTag(today.getMillis());
                    }
                    // The timed pane receives the same start millis for the day.
                    if (dayColumns[i][1] != null) {
                        ((DayPane) dayColumns[i][1]).setStartTime(today.getMillis());
                    }
                    LinearLayout dayLayout = (LinearLayout) dayTitlesPane.getChildAt(childView);
                    if (dayLayout != null) {
                        // Each title cell has the day-of-month text at child 0 and the short
                        // weekday name at child 1.
                        TextView dateText = (TextView) dayLayout.getChildAt(0);
                        TextView labelText = (TextView) dayLayout.getChildAt(1);
                        dateText.setText(String.format(" %d", today.getDayOfMonth()));
                        labelText.setText(today.dayOfWeek().getAsShortText());
                        int color;
                        // Today's column uses white when alertListItemTextColor is dark, or
                        // eventColor otherwise. Other days use highlightColor when flagged in
                        // dayEnabled, or secondaryTextColor when not.
                        if (today.toDateTime().equals(todayDate)) {
                            if (ColorUtils.isDarkColor(CalActivity.alertListItemTextColor)) {
                                color = Color.WHITE;
                            } else {
                                color = CalActivity.eventColor;
                            }
                        } else if (CalActivity.dayEnabled[ColorUtils.toCalendarDayOfWeek(today.getDayOfWeek())]) {
                            color = CalActivity.highlightColor;
                        } else {
                            color = CalActivity.secondaryTextColor;
                        }
                        dateText.setTextColor(color);
                        labelText.setTextColor(color);
                    }
                    // One calendar day per column, so `today` ends one day past lastDay.
                    today.addDays(1);
                    childView++;
                    // skip the separator views between the day columns
                    if (childView == 3 || childView == 7) {
                        ++childView;
                    }
                }
                // Clearing this makes refresh reload even when the new week starts on the same day
                // as before.
                loadedFirstDay = 0;
                // Loading waits until permissions have been requested; until then the columns keep
                // their old views.
                if (CalActivity.permissionsRequested) {
                    refresh();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run before the base onViewCreated so the array setDate writes into already has
        // dayCount rows.
        if (CalActivity.fiveDayWeek) {
            dayCount = 5;
        } else {
            dayCount = 7;
        }
        dayColumns = new LinearLayout[dayCount][2];
        // Uses 12-hour labels whenever the system clock is not in 24-hour mode.
        use12HourFormat = !DateFormat.is24HourFormat(getActivity());
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Special Tags: View tags with {@link View#getTag()} are set to the records
     * tracking the related data object. {@link View#getTag(int)} R.id.view_dirty_flag
     * is set to true when an association between a model record and a view is no longer
     * being used. When fragment views are reused, this allows us to leave
     * associations in place until we know if they are needed.
     */
    void populateEvents() {
        // Columns are still unbound until setDate has run with a view present.
        if (dayColumns[0][0] == null) return;
        // Falls back to the default shared preferences when CalActivity has not loaded them yet.
        if (CalActivity.prefs == null) {
            CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        // Three font scale factors with defaults 1.1, 1.0 and 0.8, passed unchanged to the view
        // constructors below.
        float fontScaleFactor1 = CalActivity.prefs.getFloat("FD01", 1.1f);
        float fontScaleFactor2 = CalActivity.prefs.getFloat("FD02", 1.0f);
        float fontScaleFactor3 = CalActivity.prefs.getFloat("FD03", 0.8f);

        // Data structures for holding views to be added as each event is consumed.
        ArrayList<View>[] eventViewColumns = new ArrayList[dayCount];
        // New views go to lists rather than straight into the panes: eventViewColumns feeds pane 0
        // and taskViewColumns pane 1. Their contents are added only after the stale-view removal
        // pass.
        ArrayList<View>[] taskViewColumns = new ArrayList[dayCount];

        // Mark views from last refresh as dirty but keep associations handy in case we can reuse them
        for (int i = 0; i < dayCount; i++) {
            eventViewColumns[i] = new ArrayList<>();
            taskViewColumns[i] = new ArrayList<>();
            // Every existing child starts dirty. A matching cursor row clears the flag, and
            // anything still dirty at the end is removed.
            for (int j = 0; j < dayColumns[i][0].getChildCount(); j++) {
                dayColumns[i][0].getChildAt(j).setTag(R.id.view_dirty_flag, true);
            }
            for (int j = 0; j < dayColumns[i][1].getChildCount(); j++) {
                dayColumns[i][1].getChildAt(j).setTag(R.id.view_dirty_flag, true);
            }
        }

        // With no open cursor no row is read, so every existing child stays dirty and is removed.
        // refresh relies on this to empty the week.
        if (instanceCursor != null && !instanceCursor.isClosed() && instanceCursor != null && !instanceCursor.isClosed()) {
            if (instanceCursor.moveToFirst()) {
                do {
                    // Column positions follow CalActivity.eventProjection: 0 is the event id, 6
                    // the all-day flag, 9 and 10 begin and end, 16 and 17 the first and last
                    // Julian day.
                    long eventId = instanceCursor.getLong(0);
                    // All-day instances go to the full-day pane as EventTextViews; all others go
                    // to the timed pane as EventViews.
                    if (instanceCursor.getInt(6) == 1) {
                        long fDay = instanceCursor.getLong(16);
                        long lDay = instanceCursor.getLong(17);
                        // Clamping to the shown week keeps weekIndex within 0..dayCount-1. For
                        // example, an all-day event spanning firstDay-2..firstDay+1 fills columns
                        // 0 and 1 only.
                        if (fDay < firstDay) fDay = firstDay;
                        if (lDay > lastDay) lDay = lastDay;
                        for (long iDay = fDay; iDay <= lDay; iDay++) {
                            int weekIndex = (int) (iDay - firstDay);
                            int count = dayColumns[weekIndex][0].getChildCount();
                            int index = 0;
                            View child;
                            // Looks for an existing EventTextView with the same event id and begin
                            // time. Other view classes are skipped by exact class comparison. A
                            // match reloads its tag from this row and clears its dirty flag.
                            while (index < count) {
                                child = dayColumns[weekIndex][0].getChildAt(index);
                                if (!(child.getClass() == EventTextView.class)) {
                                    ++index;
                                } else {
                                    EventTag calendarEvent = (EventTag) child.getTag();
                                    if (calendarEvent.getId() == eventId &&
                                            calendarEvent.getStartTime() == instanceCursor.getLong(9)) {
                                        calendarEvent.loadFromCursor(instanceCursor);
                                        child.setTag(calendarEvent);
                                        child.setTag(R.id.view_dirty_flag, false);
                                        break;
                                    } else {
                                        ++index;
                                    }
                                }
                            }
                            // index < count means a view was reused, so no new one is made. An
                            // empty column (count 0) always creates one.
                            if (count != 0 && index < count) {
                                continue;
                            }
                            // If the fragment is detached, the method returns before the removal
                            // and add passes, leaving the panes as they were.
                            if(getActivity() == null){return;}
                            EventTag calendarEvent = new EventTag(instanceCursor);
                            EventTextView eventTextView = new EventTextView(getActivity(), false, fontScaleFactor2);
                            eventTextView.setTag(calendarEvent);
                            eventTextView.updateDisplay();
                            eventTextView.setTag(R.id.view_dirty_flag, false);
                            eventViewColumns[weekIndex].add(eventTextView);
                        }
                    } else {
                        // Timed instances match on event id, begin and end, so a moved instance
                        // gets a new view and its old one ends dirty.
                        long start = instanceCursor.getLong(9);
                        long end = instanceCursor.getLong(10);
                        long fDay = instanceCursor.getLong(16);
                        long lDay = instanceCursor.getLong(17);
                        if (fDay < firstDay) fDay = firstDay;
                        if (lDay > lastDay) lDay = lastDay;
                        for (long iDay = fDay; iDay <= lDay; iDay++) {
                            int weekIndex = (int) (iDay - firstDay);
                            int count = dayColumns[weekIndex][1].getChildCount();
                            int index = 0;
                            View child;
                            // Only EventView children are compared; others are passed over.
                            while (index < count) {
                                child = dayColumns[weekIndex][1].getChildAt(index);
                                if (!(child.getClass() == EventView.class)) {
                                    ++index;
                                } else {
                                    EventRecord eventRecord = (EventRecord) child.getTag();
                                    if (eventRecord.getEventId() == eventId && eventRecord.getBegin() == start &&
                                            eventRecord.getEnd() == end) {
                                        eventRecord.readCursor(instanceCursor);
                                        child.setTag(eventRecord);
                                        child.setTag(R.id.view_dirty_flag, false);
                                        break;
                                    } else {
                                        ++index;
                                    }
                                }
                            }
                            // index != count behaves like index < count here, since the loop only
                            // ends early on a match.
                            if (count != 0 && index != count) {
                                continue;
                            }
                            if(getActivity() == null){return;}
                            EventRecord eventRecord = new EventRecord(instanceCursor);
                            // EventView also receives iDay, so an instance spanning several shown
                            // days gets one view per day.
                            EventView eventView = new EventView(getActivity(), iDay, false, fontScaleFactor1,
                                    fontScaleFactor2,fontScaleFactor3);
                            eventView.setTag(eventRecord);
                            eventView.bindEvent();
                            eventView.setTag(R.id.view_dirty_flag, false);
                            // Timed instances land in the timed pane's list.
                            taskViewColumns[weekIndex].add(eventView);
                        }

                    }
                } while (instanceCursor != null && !instanceCursor.isClosed() && instanceCursor.moveToNext());
            }
        }
        // Each task row gets a column from its due time, then is reused or created like the
        // instances above.
        if (eventCursor != null && !eventCursor.isClosed() && eventCursor != null && !eventCursor.isClosed()) {
            // Today's Julian day from the local date fields read as UTC, matching how firstDay was
            // derived.
            long today = DateTimeUtils.toJulianDayNumber(new DateTime().withZoneRetainFields(DateTimeZone.UTC).getMillis());
            if (eventCursor.moveToFirst()) {
                do {
                    long taskId = eventCursor.getLong(0);
                    long dueAt = eventCursor.getLong(6);
                    boolean allDayTask = eventCursor.getLong(5) == 1;
                    // Julian day of the raw due millis.
                    long dueDay = DateTimeUtils.toJulianDayNumber(dueAt);
                    int dOffset = -1;
                    long dueDayJulian = -1;
                    // All-day tasks use the day from column 8. Otherwise, with overdueTasksOnToday
                    // set, an overdue task moves to today's column. For example, with firstDay D
                    // and today D+3, a task due D+1 gets dOffset 3.
                    if (allDayTask) {
                        dueDayJulian = DateTimeUtils.toJulianDayNumber(eventCursor.getLong(8));
                        dOffset = (int) (dueDayJulian - firstDay);
                    } else if (CalActivity.overdueTasksOnToday && dueDay < today) {
                        dOffset = (int) (today - firstDay);
                    } else {
                        dOffset = (int) (dueDay - firstDay);
                    }
                    // Tasks outside the shown days are skipped. In a do-while, continue still
                    // evaluates the loop condition and advances to the next row.
                    if (dOffset < 0 || dOffset > dayCount - 1) {
                        continue;
                    }
                    // Column 7 nonzero counts as completed.
                    boolean completed = eventCursor.getInt(7) != 0;
                    // A TaskRowView in the full-day pane is used when the task is incomplete, when
                    // the overdue-on-today rule applies, or when it is all-day and its raw due day
                    // differs from dueDayJulian. Any other task becomes a TaskCheckBox in the
                    // timed pane.
                    if (!completed || (CalActivity.overdueTasksOnToday && dueDay < today) ||
                            (allDayTask && dueDay != dueDayJulian)) {
                        int count = dayColumns[dOffset][0].getChildCount();
                        int index = 0;
                        View child;
                        // TaskRowViews match on task id alone.
                        while (index < count) {
                            child = dayColumns[dOffset][0].getChildAt(index);
                            if (!(child.getClass() == TaskRowView.class)) {
                                ++index;
                            } else {
                                CursorTaskInstance cursorTaskInstance = (CursorTaskInstance) child.getTag();
                                if (cursorTaskInstance.getId() == taskId) {
                                    cursorTaskInstance.loadFromCursor(eventCursor);
                                    child.setTag(cursorTaskInstance);
                                    child.setTag(R.id.view_dirty_flag, false);
                                    break;
                                } else {
                                    ++index;
                                }
                            }
                        }
                        // A reused row view means nothing new is created for this task.
                        if (count != 0 && index < count) {
                            continue;
                        }
                        if(getActivity() == null){return;}
                        CursorTaskInstance cursorTaskInstance = new CursorTaskInstance(eventCursor);
                        TaskRowView taskRowView = new TaskRowView(getActivity(), false, fontScaleFactor2);
                        taskRowView.setTag(cursorTaskInstance);
                        taskRowView.bind();
                        taskRowView.setTag(R.id.view_dirty_flag, false);
                        // Goes into pane 0's pending list along with the all-day EventTextViews.
                        eventViewColumns[dOffset].add(taskRowView);
                    } else {
                        int count = dayColumns[dOffset][1].getChildCount();
                        int index = 0;
                        View child;
                        // TaskCheckBoxes match on both task id and due millis.
                        while (index < count) {
                            child = dayColumns[dOffset][1].getChildAt(index);
                            if (!(child.getClass() == TaskCheckBox.class)) {
                                ++index;
                            } else {
                                TaskInstance reminderTask = (TaskInstance) child.getTag();
                                if (reminderTask.getId() == taskId && reminderTask.getDue() == dueAt) {
                                    reminderTask.loadFromCursor(eventCursor);
                                    child.setTag(reminderTask);
                                    child.setTag(R.id.view_dirty_flag, false);
                                    break;
                                } else {
                                    ++index;
                                }
                            }
                        }
                        if (count != 0 && index != count) {
                            continue;
                        }
                        if(getActivity() == null){return;}
                        // Built from the current row only when no matching checkbox was found.
                        TaskInstance reminderTask = new TaskInstance(eventCursor);
                        TaskCheckBox taskCheckBox = new TaskCheckBox(getActivity(), false, fontScaleFactor1, fontScaleFactor2);
                        taskCheckBox.setTag(reminderTask);
                        taskCheckBox.bind();
                        taskCheckBox.setTag(R.id.view_dirty_flag, false);
                        // Queued for the timed pane.
                        taskViewColumns[dOffset].add(taskCheckBox);
                    }
                } while (eventCursor != null && !eventCursor.isClosed() && eventCursor.moveToNext());
            }
        }
        // remove old views and redraw
        for (int i = 0; i < dayCount; i++) {
            // The index advances only when a child is kept, because removeViewAt shifts later
            // children down. Kept children are rebound. Any kept child that is not an
            // EventTextView is treated as a TaskRowView, the only other type this method adds to
            // pane 0.
            int childIndex = 0;
            while (childIndex < dayColumns[i][0].getChildCount()) {
                View eventView = dayColumns[i][0].getChildAt(childIndex);
                if ((Boolean) eventView.getTag(R.id.view_dirty_flag)) {
                    dayColumns[i][0].removeViewAt(childIndex);
                } else {
                    childIndex++;
                    if (eventView.getClass() == EventTextView.class) {
                        ((EventTextView) eventView).updateDisplay();
                    } else {
                        ((TaskRowView) eventView).bind();
                    }
                }
            }
            // The same pass for the timed pane, where kept children are EventViews or
            // TaskCheckBoxes.
            childIndex = 0;
            while (childIndex < dayColumns[i][1].getChildCount()) {
                View eventView = dayColumns[i][1].getChildAt(childIndex);
                if ((Boolean) eventView.getTag(R.id.view_dirty_flag)) {
                    dayColumns[i][1].removeViewAt(childIndex);
                } else {
                    childIndex++;
                    if (eventView.getClass() == EventView.class) {
                        ((EventView) eventView).bindEvent();
                    } else {
                        ((TaskCheckBox) eventView).bind();
                    }
                }
            }
        }
        // Appended after the removal pass, so new views follow the reused ones. Each full-day
        // entry is as wide as its column and as tall as its content, with no extra weight.
        for (int i = 0; i < dayCount; i++) {
            for (View view : eventViewColumns[i]) {
                dayColumns[i][0].addView(view);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
                view.setLayoutParams(params);
            }
        }
        // Timed-pane views are added without layout params of their own.
        for (int i = 0; i < dayCount; i++) {
            for (View view : taskViewColumns[i]) {
                dayColumns[i][1].addView(view);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Standard lifecycle overrides
    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated inside WeekAnalogView's constructor, not here.
        return new WeekAnalogView(getActivity());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            // calendar instances
            case 4:
                // The by-day Instances URI takes the first and last Julian days as path segments.
                // Rows are limited to visible, synced calendars and sorted by begin time.
                Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
                ContentUris.appendId(builder, firstDay);
                ContentUris.appendId(builder, lastDay);
                loader = new CursorLoader(getActivity(), builder.build(), CalActivity.eventProjection,
                        "(visible=1 AND sync_events=1)", null, "begin ASC");
                break;
            // tasks
            case 8:
                Uri remindersUri = TaskQueries.InstancesContract.instancesUri;
                String trem[] = CalActivity.taskProjection;
                // The task window runs from UTC midnight of firstDay to 1 ms before midnight after
                // the last shown day. For seven days that is start + 7 days - 1 ms.
                long startTime = new DateTime(DateTimeUtils.fromJulianDay(firstDay), DateTimeZone.UTC)
                        .withTime(0, 0, 0, 0).getMillis();
                long endTime = new DateTime(startTime, DateTimeZone.UTC).plusDays(dayCount).getMillis() - 1L;
                String reminderWhere = TaskQueries.buildWhereClause(getContext(),false, startTime, endTime, null);
                String reminderSortOrder = TaskQueries.buildOrderClause(false);
                loader = new CursorLoader(getActivity(), remindersUri, trem,
                        reminderWhere, null, reminderSortOrder);
                break;
        }
        // Any id other than 4 or 8 yields null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 4:
                // The latest result per loader is kept, as the loader closes the one before. Since
                // the bit is checked first, += acts as a bitwise OR.
                if ((loadedCursorMask & 4) == 0) {
                    loadedCursorMask += 4;
                }
                instanceCursor = data;
                break;
            case 8:
                if ((loadedCursorMask & 8) == 0) {
                    loadedCursorMask += 8;
                }
                eventCursor = data;
                break;
        }
        // Populates only once every expected cursor is present: mask 12 with a tasks app, or 4
        // without. Resetting the mask makes the next round wait for all cursors again. Resetting
        // loadedFirstDay lets the next refresh reload the same week.
        if (CalActivity.tasksAppInstalled && loadedCursorMask == 4 + 8 ||
                !CalActivity.tasksAppInstalled && loadedCursorMask == 4) {
            populateEvents();
            loadedCursorMask = 0;
            loadedFirstDay = 0;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only drops the references; the loader handles the cursors it supplied.
        instanceCursor = null;
        eventCursor = null;
    }

    @Override
    void refresh() {
        // With no week set, a week past maxJulianDay or no calendar write permission, both cursors
        // are cleared. The following populateEvents then removes every view.
        if (firstDay == 0 || lastDay > CalActivity.maxJulianDay ||
                ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_CALENDAR") != PackageManager.PERMISSION_GRANTED) {
            instanceCursor = null;
            eventCursor = null;
            populateEvents();
        } else if (loadedFirstDay != firstDay) {
            // Recorded before restarting, so repeated refresh calls for the same week do not
            // restart the loaders again.
            loadedFirstDay = firstDay;
            // An IllegalStateException from restartLoader is caught and ignored. loadedFirstDay
            // still holds firstDay, so this week is not requested again until it is reset.
            try {
                getLoaderManager().restartLoader(4, null, this);
                if (CalActivity.tasksAppInstalled) {
                    getLoaderManager().restartLoader(8, null, this);
                }
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes whatever cursors were last delivered, then drops the references.
        if (instanceCursor != null) {
            instanceCursor.close();
        }
        if (eventCursor != null) {
            eventCursor.close();
        }
        instanceCursor = null;
        eventCursor = null;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // View class for this fragment
    ///////////////////////////////////////////////////////////////////////////////////
    private class WeekAnalogView extends RelativeLayout {
        /**
         * Gap of 4 dp between the hour-label column and the grid.
         */
        private final int labelMargin = (int)(4 * CalActivity.density);
        private final Rect textBounds = new Rect();
        private final Paint labelPaint;
        /**
         * Recomputed in each onDraw: 8 dp plus the width of the sample label text.
         */
        private int labelWidth;
        private int textHeight;
        /**
         * Number of equal vertical rows the timed pane is divided into, set in onDraw.
         */
        private int hourRowCount;

        public WeekAnalogView(Context context) {
            super(context);
            labelPaint = new Paint();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.fragment_week_analog, this, true);
            // Five-day mode hides the sixth and seventh title, full-day and timed cells.
            if (CalActivity.fiveDayWeek) {
                findViewById(R.id.day_title6).setVisibility(GONE);
                findViewById(R.id.day_title7).setVisibility(GONE);
                findViewById(R.id.fulldaypane6).setVisibility(GONE);
                findViewById(R.id.fulldaypane7).setVisibility(GONE);
                findViewById(R.id.daypane6).setVisibility(GONE);
                findViewById(R.id.daypane7).setVisibility(GONE);
            }
            // A RelativeLayout skips onDraw by default; this turns it on so the labels and grid
            // get drawn.
            setWillNotDraw(false);
            setHapticFeedbackEnabled(CalActivity.hapticFeedbackEnabled);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The grid starts at the top of the timed pane, which is the total height minus that
            // pane's height.
            final float scrollPaneHeight = findViewById(R.id.week_day).getHeight();
            final float day_title_height = findViewById(R.id.week_title).getHeight();
            float currentY = (int) (getHeight() - scrollPaneHeight);
            final float width = getWidth();

            labelPaint.setTextAlign(Paint.Align.RIGHT);
            labelPaint.setTypeface(CalActivity.clockTypeface);
            // Label text is 12 dp in portrait and 9 dp in landscape.
            if (getHeight() > getWidth()) {
                labelPaint.setTextSize(12 * CalActivity.density);
            } else {
                labelPaint.setTextSize(9 * CalActivity.density);
            }
            // Measures a sample label ("12pm" or "24") to size the label column and centre text on
            // grid lines.
            if (use12HourFormat) {
                labelPaint.getTextBounds("12pm", 0, 4, textBounds);
                use12HourFormat = true;
            } else {
                labelPaint.getTextBounds("24", 0, 2, textBounds);
                use12HourFormat = false;
            }
            textHeight = textBounds.height();
            setPadding(labelWidth + labelMargin, 0, 0, 0);
            // For example, at density 3 with 32 px of text the label column is 24 + 32 = 56 px.
            labelWidth = (int) (8 * CalActivity.density + textBounds.width());

            // Paint coloured backgrounds behind the hour labels
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setColor(CalActivity.alertListItemTextColor);
            // The strip beside the title row takes alertListItemTextColor; the rest of the strip
            // below takes transparentBackgroundColor.
            canvas.drawRect(0, 0, labelWidth + labelMargin, day_title_height, labelPaint);
            labelPaint.setColor(CalActivity.transparentBackgroundColor);
            canvas.drawRect(0, day_title_height, labelWidth + labelMargin, getHeight(), labelPaint);

            // One row per hour from start to end inclusive, plus one. Hours 8 to 20 give 14 rows,
            // and labels sit at 1 through 13 row heights below the pane's top, leaving a row of
            // space below the last.
            hourRowCount = CalActivity.dayEndHour - CalActivity.dayStartHour + 2;
            float dv = (scrollPaneHeight / hourRowCount);
            float divider = dv / 2;
            // separator line between the full-day pane and the hour grid
            labelPaint.setStrokeWidth(CalActivity.density);
            labelPaint.setColor(CalActivity.dimColor);
            // The separator is drawn only when the full-day pane has height, that is, when its top
            // differs from the title row's bottom.
            if (day_title_height != currentY) {
                canvas.drawLine(0, currentY, width, currentY, labelPaint);
            }
            // A stroke width of 0 draws hairline grid lines.
            labelPaint.setStrokeWidth(0);

            currentY += dv;
            for (int hour = CalActivity.dayStartHour; hour <= CalActivity.dayEndHour; hour++) {
                labelPaint.setColor(CalActivity.secondaryTextColor);
                if (use12HourFormat) {
                    // Labels are right-aligned at labelWidth and shifted down by half the text
                    // height to centre on the line.
                    canvas.drawText(String.format("%2d%s", ColorUtils.to12Hour(hour), ColorUtils.getAmPm(hour)),
                            labelWidth, currentY + (textHeight / 2), labelPaint);
                } else {
                    canvas.drawText(String.format("%2d", hour), labelWidth, currentY + (textHeight / 2), labelPaint);
                }
                labelPaint.setColor(CalActivity.hintTextColor);
                // Each grid line starts 2 dp right of the label gutter and ends 2 dp before the
                // right edge.
                canvas.drawLine(labelWidth + labelMargin + 2 * CalActivity.density, currentY,
                        width - 2 * CalActivity.density, currentY, labelPaint);
                currentY += dv;
            }
            // Children are drawn after onDraw, so the grid lies behind the day columns.
            super.onDraw(canvas);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // On a down event this selects the tapped day and returns false, so children still
            // receive the touch. With width 1080, a 56 px label and an 8 px margin, dayWidth is
            // about 145; x=400 gives index 2.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                float x = event.getX();
                View view = getView();
                if (view != null) {
                    // The width left of the label gutter is shared equally by dayCount columns.
                    float dayWidth = (view.getWidth() - labelWidth - labelMargin) / (float) dayCount;
                    x -= labelWidth + labelMargin;
                    // Touches inside the label gutter select the first day.
                    if (x < 0) {
                        x = 0;
                    }
                    int weekIndex = (int) (x / dayWidth);
                    // Sets the shared current date to midnight of the tapped column's day.
                    CalActivity.currentDate.setMillis(DateTimeUtils.fromJulianDay(firstDay + weekIndex));
                    CalActivity.currentDate.setTime(0, 0, 0, 0);
                }
            }
            return false;
        }
    }
}
