/*
 * Feeds the rows of the agenda home-screen widget's list. loadItems, run from onDataSetChanged or
 * from getViewAt when the list is empty, gathers calendar instances from today over a 35-day
 * window and, if preference "17" allows, tasks, then sorts them by day, completion state and start
 * time. getViewAt turns one item into a row, showing a day header where the day changes and
 * attaching fill-in intents whose extras AgendaAppWidgetNew.onReceive reads to open an item or
 * toggle a task. Rendering relies on items and todayJulian as left by the last load.
 */
package net.torbedex.cal.AgendaWidgetNew;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import net.danlew.android.joda.JodaTimeAndroid;
import net.torbedex.cal.CalActivity;
import net.torbedex.cal.CalendarEvent;
import net.torbedex.cal.CalendarsActivity;
import net.torbedex.cal.EventBase;
import net.torbedex.cal.R;
import net.torbedex.cal.TaskEvent;
import net.torbedex.cal.tasks.TaskQueries;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;

public class AgendaRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * loadItems builds a new list and assigns it in one step at the end, so getCount and getViewAt
	 * never see a half-built list.
	 */
	public ArrayList<EventBase> items = new ArrayList<EventBase>();
	private Context context = null;
	/**
	 * Julian day number of today's local date taken as UTC midnight; rows with a smaller julianDay
	 * count as overdue and share one header.
	 */
	long todayJulian;

	public AgendaRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;

		// Loads the shared CalActivity settings only while CalActivity.prefs is still null, so
		// later factories reuse what is loaded.
		if (CalActivity.prefs == null)
			CalActivity.loadSettingsAndSync(context, context.getContentResolver());

		JodaTimeAndroid.init(context);
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public int getCount() {
		// Zero until the first load has run.
		return items.size();
	}

	private void loadItems()
	{
		long now = System.currentTimeMillis();
		// Keeps today's local date fields but places them in UTC at midnight: local day D at 23:30
		// gives D 00:00 UTC, whatever the UTC date of that instant is.
		long start = new DateTime().withZoneRetainFields(DateTimeZone.UTC).withTime(0,0,0,0).getMillis();
		long end = start + 35 * DateUtils.DAY_IN_MILLIS;

		// CONTENT_BY_DAY_URI takes the window as two Julian day numbers appended as path segments.
		todayJulian = DateTimeUtils.toJulianDayNumber(start);
		long endJulian = DateTimeUtils.toJulianDayNumber(end);

		Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
		ContentUris.appendId(builder, todayJulian);
		ContentUris.appendId(builder, endJulian);

		//calendar events
		Cursor cur;
		ArrayList<EventBase> newItems = new ArrayList<EventBase>();

		try {
			// Only visible calendars, instances not declined by the user, and instances not yet
			// ended at now; any query failure, including a missing permission, leaves cur null and
			// the list has no events.
			cur = context.getContentResolver().query(builder.build()
					, CalActivity.eventProjection
					, CalendarContract.Instances.VISIBLE + "=1 AND "
							+ CalendarContract.Instances.SELF_ATTENDEE_STATUS + "!=" + CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED
							+ " AND " + CalendarContract.Instances.END + ">=?"
					, new String[]{String.valueOf(now)}
					, null);
		} catch (IllegalStateException | NullPointerException e) {
			cur = null;
		}
		catch( SQLiteException e ) {
			cur = null;
		} catch (SecurityException e) {
			cur = null;
		}

		if (cur != null) {
			JodaTimeAndroid.init(context);

			if (cur.moveToFirst()) {
				do {
					CalendarEvent event = new CalendarEvent().fillFromCursor(context, cur);

					// Keeps only events whose span reaches today or later.
					if(event.firstJulianDay >= todayJulian || event.lastJulianDay >= todayJulian) {
						// An event that began before today and is still running is not added
						// itself; its julianDay becomes today minus one so the loop below adds
						// copies from today on. Example: first T-3, last T+1 gives copies at T and
						// T+1.
						if (event.firstJulianDay < todayJulian && event.lastJulianDay >= todayJulian)
						{
							//event started before today
							event.julianDay = todayJulian - 1;
						}
						else {
							newItems.add(event);
						}

						// One copy per later day up to lastJulianDay, capped at endJulian.
						// Example: julianDay T and last T+2 gives copies at T+1 and T+2.
						for(long i = event.julianDay;i<event.lastJulianDay && i < endJulian;i++)
						{
							CalendarEvent copy = event.copy();
							copy.julianDay = i + 1;
							newItems.add(copy);
						}
					}
				} while (cur.moveToNext());
			}
			cur.close();
		}

		// tasks
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Preference "17" both shows tasks here and shows the new-task button in the provider;
			// preference "20" adds finished tasks to the query.
			if (sp.getBoolean("17", true)) {

				boolean showFinished = sp.getBoolean("20", false);

				String where = TaskQueries.buildWhereClause(context, showFinished, start, end, null);
				// Ordering follows CalActivity.showCompletedTasks, not preference "20".
				String order = TaskQueries.buildOrderClause(CalActivity.showCompletedTasks);

				Cursor result;
				try {
					result = context.getContentResolver().query(TaskQueries.InstancesContract.instancesUri
							, CalActivity.taskProjection
							, where
							, null
							, order);
				} catch (IllegalStateException | NullPointerException e) {
					// On failure the message is logged and the list keeps only the calendar
					// events.
					Crashlytics.log(e.getMessage());
					result = null;
				}
				catch( SQLiteException e ) {
					Crashlytics.log(e.getMessage());
					result = null;
				}

				if (result != null) {
					if (result.moveToFirst()) {
						do {
							newItems.add(new TaskEvent().fillFromCursor(context, result));
						} while (result.moveToNext());
					}
					result.close();
				}
			}
		}

		// Sort rule: earlier julianDay first; on the same day, unflagged before flagged, then
		// earlier start, and on equal start a task before an event. Example: a flagged task at
		// 09:00 sorts after an event at 10:00 on the same day.
		Collections.sort(newItems,
				new Comparator<EventBase>() {
					@Override
					public int compare(EventBase event1, EventBase event2) {
						int res = 0;
						long julianDay1 = event1.julianDay;
						long julianDay2 = event2.julianDay;

						if (julianDay1 < julianDay2) {
							res = -1;
						} else if (julianDay1 == julianDay2) {
							Long ev1starttime;
							boolean ev1completed = false;
							Long ev2starttime;
							boolean ev2completed = false;

							// Only tasks can count as completed here, through flagged; calendar
							// events never do.
							if (event1.getClass() == TaskEvent.class) {
								ev1starttime = event1.start.getMillis();
								ev1completed = event1.flagged;
							} else {
								// Event starts are moved to UTC keeping their local fields, so
								// they line up with task starts, which getViewAt also formats in
								// UTC.
								ev1starttime = event1.start.withZoneRetainFields(DateTimeZone.UTC).getMillis();
							}

							if (event2.getClass() == TaskEvent.class) {
								ev2starttime = event2.start.getMillis();
								ev2completed = event2.flagged;
							} else {
								ev2starttime = event2.start.withZoneRetainFields(DateTimeZone.UTC).getMillis();
							}

							if (!ev1completed && ev2completed) {
								res = -1;
							} else if (ev1completed && !ev2completed) {
								res = 1;
							} else {

								res = ev1starttime.compareTo(ev2starttime);

								if (res == 0) {
									if (event1.getClass() == TaskEvent.class && event2.getClass() != TaskEvent.class) {
										res = -1;
									} else if (event1.getClass() != TaskEvent.class && event2.getClass() == TaskEvent.class) {
										res = 1;
									}
								}
							}

						} else {
							res = 1;
						}
						return res;
					}
				}
		);


		items = newItems;
	}

	@Override
	public RemoteViews getViewAt(int position) {

		// An empty list triggers a synchronous load; if still empty there is no row to build.
		if (items.size() == 0) {
			loadItems();
			if (items.size() == 0)
				return null;
		}

		// Construct a RemoteViews item based on the app widget item XML file,
		// and set the text based on the position.
		if(position < 0 || position >= getCount())
			return null;

		RemoteViews rowView = new RemoteViews(context.getPackageName(), R.layout.agenda_new_app_widget_row);

		EventBase item = items.get(position);
		boolean showDate = false;

		// The first row always gets a header; later rows get one only when their day differs from
		// the row before and is not overdue, so all overdue tasks sit under the single header at
		// the top.
		if(position > 0)
		{
			EventBase previousItem = items.get(position - 1);
			if(item.julianDay >= todayJulian && previousItem.julianDay != item.julianDay)
				showDate = true;
		}
		else
		{
			showDate = true;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int backgroundColor = sp.getInt("24", 0xd0ffffff);
		int foregroundColor = sp.getInt("25", 0xff202020);

		// Each scale multiplies a base text size: 16 for the date, 12 for times and address, 14
		// for the title.
		float dateScale = sp.getFloat("FW01", 1f);
		float timeScale = sp.getFloat("FW02", 1f);
		float titleScale = sp.getFloat("FW03", 1f);
		float addressScale = sp.getFloat("FW04", 1f);

		if (showDate) {
			rowView.setViewVisibility(R.id.section, View.VISIBLE);
			// OR-ing the high nibble into the alpha makes the header at least nearly opaque: the
			// default 0xd0ffffff becomes 0xf0ffffff.
			rowView.setInt(R.id.section, "setBackgroundColor",  0xf0000000 | backgroundColor );
			rowView.setFloat(R.id.date, "setTextSize", dateScale*16);
			rowView.setTextColor(R.id.date, foregroundColor);
			String day;

			if (item.julianDay < todayJulian) {
				day = context.getString(R.string.overdue_tasks);
			}
			else {
				// The day is rebuilt as UTC midnight and formatted with FORMAT_UTC, so the local
				// zone cannot move it; it compares with today built the same way as start to add
				// the Today or Tomorrow prefix.
				DateTime d = new DateTime(DateTimeUtils.fromJulianDay(item.julianDay), DateTimeZone.UTC).withTime(0, 0, 0, 0);

				day = DateUtils.formatDateTime(context, d.getMillis()
						, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY |  DateUtils.FORMAT_UTC);

				DateTime today = new DateTime().withZoneRetainFields(DateTimeZone.UTC).withTime(0, 0, 0, 0);

				if (d.equals(today)) {
					day = context.getString(R.string.notifications_today) + " " + '\u2022' + " " + day;
				} else if (d.equals(today.plusDays(1))) {
					day = context.getString(R.string.notifications_tomorrow) + " " + '\u2022' + " " + day;
				}
			}
			rowView.setTextViewText(R.id.date, day.toUpperCase());
		}
		else
		{
			rowView.setViewVisibility(R.id.section, View.GONE);
		}
		rowView.setInt(R.id.body, "setBackgroundColor", backgroundColor);

		rowView.setTextColor(R.id.title, foregroundColor);
		rowView.setTextColor(R.id.time1, foregroundColor);
		rowView.setTextColor(R.id.time2, foregroundColor);
		rowView.setInt(R.id.has_alarm, "setColorFilter", foregroundColor);
		rowView.setInt(R.id.has_attachment, "setColorFilter", foregroundColor);

		rowView.setFloat(R.id.time1, "setTextSize", 12 * timeScale);
		rowView.setFloat(R.id.time2, "setTextSize", 12 * timeScale);
		rowView.setFloat(R.id.title, "setTextSize", 14 * titleScale);
		rowView.setFloat(R.id.address, "setTextSize", 12 * addressScale);

		// set calendar icon
		rowView.setImageViewResource(R.id.color_patch, CalendarsActivity.getOriginIcon(item.origin));
		// Only tintable origins take the calendar color; a filter of 0 clears any tint.
		if (CalendarsActivity.isOriginTintable(item.origin)) {
			rowView.setInt(R.id.color_patch, "setColorFilter", item.color);
		} else {
			rowView.setInt(R.id.color_patch, "setColorFilter", 0);
		}

		if (item.hasAttachments) {
			rowView.setViewVisibility(R.id.has_attachment, View.VISIBLE);
		}
		else {
			rowView.setViewVisibility(R.id.has_attachment, View.GONE);
		}
		if (item.hasReminder) {
			rowView.setViewVisibility(R.id.has_alarm, View.VISIBLE);
		}
		else
		{
			rowView.setViewVisibility(R.id.has_alarm, View.GONE);
		}

		java.text.DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(context);

		String time1 = "";
		String time2 = "";
		if (item.getClass() == CalendarEvent.class) {
			CalendarEvent event = (CalendarEvent)item;
			rowView.setViewVisibility(R.id.status, View.GONE);

			timeformat.setTimeZone(CalActivity.timeZone);

			// Example: first T, last T+2 shown on T+1 gives totalDays 3 and eventDay 2, a middle
			// day, so the row reads all-day with "(2/3 days)". Day 1 shows the start time with the
			// counter in time2; the last day shows the counter in time1 and the end time in time2.
			int totalDays = (int)(event.lastJulianDay - event.firstJulianDay + 1);
			int eventDay = (int)(event.julianDay - event.firstJulianDay + 1);

			// all-day event or middle day of a multi-day event
			if (event.allDay || totalDays > 1 && eventDay != 1 && eventDay != totalDays) {
				time1 = context.getResources().getString(R.string.allday_short);
				if (totalDays > 1) {
					time2 += String.format("(%d/%d %s)", eventDay, totalDays, context.getResources().getString(R.string.days_plural));
				}
			} else  {
				// white space is removed from the formatted times
				if (totalDays > 1 && eventDay == 1) {
					time1 = timeformat.format(event.start.getMillis()).replaceAll("\\s", "").toLowerCase();
					time2 += String.format("(%d/%d %s)", eventDay, totalDays, context.getResources().getString(R.string.days_plural));
				} else if (totalDays > 1 && eventDay == totalDays) {
					time2 = timeformat.format(event.end.getMillis()).replaceAll("\\s", "").toLowerCase();
					time1 += String.format("(%d/%d %s)", eventDay, totalDays, context.getResources().getString(R.string.days_plural));
				} else {
					time1 = timeformat.format(event.start.getMillis()).replaceAll("\\s", "").toLowerCase();
					// An event whose end equals its start shows a single time.
					if (event.start.getMillis() != event.end.getMillis())
						time2 = timeformat.format(event.end.getMillis()).replaceAll("\\s", "").toLowerCase();
				}
			}

			rowView.setTextViewText(R.id.title, event.title);

			// The event description fills the address field; an empty description hides the whole
			// frame.
			if(event.description.isEmpty())
			{
				rowView.setViewVisibility(R.id.address_frame, View.GONE);
			}
			else
			{
				rowView.setTextColor(R.id.address, foregroundColor);
				rowView.setInt(R.id.ic_address, "setColorFilter", foregroundColor);
				rowView.setViewVisibility(R.id.address_frame, View.VISIBLE);
				rowView.setTextViewText(R.id.address, event.description);
			}

			// Next, we set a fillinIntent which will be used to fill-in the pending intent template
			// which is set on the collection view in AgendaAppWidgetNew.
			Bundle extras = new Bundle();
			// With no STATUS extra, the provider opens EventEditActivity for this id, passing the
			// start as dfrom.
			extras.putLong("net.torbedex.cal.EVENT_ID", event.id);
			extras.putLong("net.torbedex.cal.EVENT_BEGIN", event.start.getMillis());
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			// Make it possible to distinguish the individual on-click
			// action of a given item
			rowView.setOnClickFillInIntent(R.id.body, fillInIntent);
		}
		else {
			TaskEvent task = (TaskEvent)item;
			rowView.setViewVisibility(R.id.status, View.VISIBLE);

			// A start of -1 marks a task with no time.
			boolean noTime = task.start.getMillis() == -1;

			// Overdue tasks sit under the overdue header, so they show their numeric date instead
			// of a time.
			if (task.julianDay < todayJulian) {
				time1 = DateUtils.formatDateTime(context, task.start.getMillis()
						, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_UTC | DateUtils.FORMAT_NO_YEAR);
			} else if (task.allDay || noTime) {
				// no time shown
			} else {
				timeformat.setTimeZone(TimeZone.getTimeZone("UTC"));
				time1 = timeformat.format(task.start.getMillis()).replaceAll("\\s", "").toLowerCase();
			}
			// The title prefix follows task.completed, while the checkbox image below follows
			// flagged.
			rowView.setTextViewText(R.id.title, (task.completed ? "\uD83D\uDCC2 " : "")  + task.title );

			rowView.setViewVisibility(R.id.address_frame, View.GONE);

			if (item.flagged) {
				rowView.setImageViewResource(R.id.status, R.drawable.ic_round_checkbox_set);
			} else {
				rowView.setImageViewResource(R.id.status, R.drawable.ic_round_checkbox_unset);
			}

			Bundle eventBundle = new Bundle();
			eventBundle.putLong("net.torbedex.cal.EVENT_ID", task.id);
			// An EVENT_BEGIN of -1 makes the provider's openItem take the task branch.
			eventBundle.putLong("net.torbedex.cal.EVENT_BEGIN", -1L);

			Intent showEventIntent = new Intent();
			showEventIntent.putExtras(eventBundle);
			// Make it possible to distinguish the individual on-click
			// action of a given item
			rowView.setOnClickFillInIntent(R.id.body, showEventIntent);

			//handle checkbox task complete/uncomplete
			Bundle eventCheckBundle = new Bundle();
			eventCheckBundle.putLong("net.torbedex.cal.EVENT_ID", task.id);
			// The provider passes STATUS == 0 to completeTask, so tapping an unset box sends true
			// and a set box sends false; after that the provider notifies the list, which reloads.
			eventCheckBundle.putInt("net.torbedex.tasks.STATUS", task.flagged ? 1 : 0);
			eventCheckBundle.putBoolean("net.torbedex.tasks.RECURRING", task.recurring);
			eventCheckBundle.putLong("net.torbedex.cal.EVENT_BEGIN", task.start.getMillis());

			Intent checkEventIntent = new Intent();
			checkEventIntent.putExtras(eventCheckBundle);
			// Make it possible to distinguish the individual on-click
			// action of a given item
			rowView.setOnClickFillInIntent(R.id.status, checkEventIntent);
		}

		// Empty time strings hide their views so the row takes no space for them.
		if (time1.isEmpty()) {
			rowView.setViewVisibility(R.id.time1, View.GONE);
		} else {
			rowView.setViewVisibility(R.id.time1, View.VISIBLE);
			rowView.setTextViewText(R.id.time1, time1);
		}

		if (time2.isEmpty()) {
			rowView.setViewVisibility(R.id.time2, View.GONE);
		} else {
			rowView.setViewVisibility(R.id.time2, View.VISIBLE);
			rowView.setTextViewText(R.id.time2, time2);
		}

		return rowView;
	}

	@Override
	public RemoteViews getLoadingView() {
		// If you return null here, you will get the
		// default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions in the current list.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which move to other items when the list is rebuilt.
		return false;
	}

	@Override
	public void onDataSetChanged() {
		// This is triggered when you call
		// AppWidgetManager notifyAppWidgetViewDataChanged
		// on the collection view corresponding to this factory.
		loadItems();
	}
}
