/*
 * Shows one calendar day in a fragment: a day-of-week label, month and sun panes, a full-day strip
 * and a timed day pane. The two panes are filled from calendar event instances and, when the tasks
 * app is installed, from task instances. showDate sets the Julian day, updates the fixed panes and
 * calls startLoaders, which restarts one or two cursor loaders keyed by the LOAD_FLAG ids.
 * onLoadFinished stores the cursors in eventCursor and dayCursor and, once every expected loader
 * has reported, calls rebuildViews to match the panes' child views to the cursor rows. The fields
 * julianDay, loadedDay and loadedFlags are shared across these calls and decide when loaders
 * restart and when rebuilding happens.
 */
package net.torbedex.cal;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.torbedex.cal.tasks.CursorTaskInstance;
import net.torbedex.cal.tasks.TaskCheckBox;
import net.torbedex.cal.tasks.TaskInstance;
import net.torbedex.cal.tasks.TaskQueries;
import net.torbedex.cal.tasks.TaskRowView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class FragmentDay extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	// Loader ids, also used as bits in loadedFlags.
	private static final int LOAD_FLAG_EVENTS = 64;
	private static final int LOAD_FLAG_TASKS = 128;

	/**
	 * Julian day number of the shown date; it stays 0 until showDate runs, and startLoaders treats
	 * 0 as nothing to load.
	 */
	private long julianDay;
	/**
	 * Day whose loaders were last restarted, compared against julianDay in startLoaders.
	 */
	private long loadedDay = 0;
	private boolean isToday;
	private Cursor eventCursor = null;
	private Cursor dayCursor = null;
	/**
	 * Bit set of loader ids whose cursor has arrived since the last rebuild.
	 */
	private int loadedFlags = 0;

	/**
	 * Root view of the fragment, inflating the portrait or landscape day layout into itself
	 * according to the current orientation.
	 */
	private class DayLayout extends LinearLayout {
		public DayLayout(Context context) {
			super(context);

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				layoutInflater.inflate(R.layout.fragment_day, this, true);
			else
				layoutInflater.inflate(R.layout.fragment_day_land, this, true);

			this.setHapticFeedbackEnabled(CalActivity.hapticFeedbackEnabled);
		}
	}

	/**
	 * Moves the fragment to the day containing the given milliseconds and refreshes each pane
	 * found in the view. If the view does not exist yet, only the fields are set, but loading
	 * still runs.
	 */
	public void showDate(long milliseconds) {
		julianDay = DateTimeUtils.toJulianDayNumber(milliseconds);

		// Today's Julian day comes from the local wall-clock fields of now relabelled as UTC, the
		// same UTC convention the passed milliseconds are read with below.
		long todayJd = DateTimeUtils.toJulianDayNumber(DateTime.now()
				.withZoneRetainFields(DateTimeZone.UTC).getMillis());

		if (julianDay == todayJd)
			isToday = true;
		else
			isToday = false;

		final View fragmentView = getView();

		if (fragmentView != null) {
			View dmcView = fragmentView.findViewById(R.id.magic_circle);

			if (dmcView != null) {
				((DayMagicCircle) dmcView).setDay(julianDay, isToday, getLoaderManager());
			}

			View wodView = fragmentView.findViewById(R.id.dayofweek);

			if (wodView != null) {
				LocalDate date = new LocalDate(milliseconds,
						DateTimeZone.UTC);
				((TextView) wodView).setText(date.dayOfWeek().getAsText());
				if (isToday)
					((TextView) wodView).setTextColor(CalActivity.eventColor);
				else
					((TextView) wodView).setTextColor(CalActivity.secondaryTextColor);
			}

			MonthPane monthView = (MonthPane) fragmentView
					.findViewById(R.id.monthpane);
			if (monthView != null) {
				monthView.setDate(milliseconds);
				monthView.forceLayout();
			}

			{
				// Find the Sun pane.
				View sunPane = fragmentView.findViewById(R.id.sunpane);
				if (sunPane != null) {
					// The pane is hidden when sun times are turned off or no location has arrived
					// yet.
					if (!CalActivity.showSunTimes || CalActivity.locationReceived == false)
					  {
					    sunPane.findViewById(R.id.sunpane).setVisibility(View.GONE);
					  }
					else 
					{
					    SunTimes sunTimes = new SunTimes(CalActivity.latitude, CalActivity.longitude, new Date(milliseconds), TimeZone.getDefault());

					    DateFormat localTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
					    
					    localTimeFormat.setTimeZone(TimeZone.getDefault());

					    String sunrise;
					    if (sunTimes.hasSunrise())
					    {
					        // Whitespace is stripped and the text lowercased, so a formatted "6:42
					        // AM" becomes "6:42am"; a day without a sunrise shows "/".
					        sunrise = localTimeFormat.format(sunTimes.getSunrise()).replaceAll("\\s", "").toLowerCase();
					    }
					    else
					    {
					        sunrise = "/";
					    }
					    
					    String sunset;
					    if (sunTimes.hasSunset())
					    {
					        sunset = localTimeFormat.format(sunTimes.getSunset()).replaceAll("\\s", "").toLowerCase();
					    }
					    else
					    {
					        sunset = "/";
					    }

					    ((TextView)sunPane.findViewById(R.id.sunrise_time)).setText(sunrise);
					    ((TextView)sunPane.findViewById(R.id.sunset_time)).setText(sunset);

					    sunPane.findViewById(R.id.sunpane).setVisibility(View.VISIBLE);
					}
				}
			}
			
			View fdPane = fragmentView.findViewById(R.id.fulldaypane);
			if(fdPane != null)
				fdPane.setTag(milliseconds);
			
			DayPane dayView = (DayPane) fragmentView.findViewById(R.id.daypane);
			if (dayView != null) {
				dayView.setStartTime(milliseconds);
			}

		}
		
		EventBus.getBus().post(new RefreshEvent(4));

		// Cleared so startLoaders restarts the loaders even when the same day is shown again.
		loadedDay = 0;
		
		// Loading waits until permissions have been requested.
		if(CalActivity.permissionsRequested)
			startLoaders();
	}

	/**
	 * Reconciles the pane children with the current cursors by mark and sweep. Every child is
	 * marked dirty, each cursor row either refreshes a matching view and unmarks it or creates a
	 * new staged view, and the dirty views left over are removed. With both cursors null, every
	 * child is removed.
	 */
	void rebuildViews() {
		ArrayList<View> stagedViews = new ArrayList<View>();
		ArrayList<View> stagedFDViews = new ArrayList<View>();
		View fragmentView = getView();

		// Preferences are loaded lazily if nothing has set them yet.
		if(CalActivity.prefs == null)
			CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		// Scale factors for the created views, stored under FD01 to FD03, default to 1.1, 1.0 and
		// 0.8.
		float scaleEvents = CalActivity.prefs.getFloat(
				"FD01", 1.1f);
		float scaleAllday = CalActivity.prefs.getFloat(
				"FD02", 1.0f);
		float scaleBasic = CalActivity.prefs.getFloat(
				"FD03", 0.8f);

		if (fragmentView != null) {
			LinearLayout fulldayPane = (LinearLayout) fragmentView.findViewById(R.id.fulldaypane);
			DayPane timedPane = (DayPane) fragmentView
					.findViewById(R.id.daypane);

			if (fulldayPane != null && timedPane != null) {
				// Marking every child dirty first means any view not matched by a cursor row below
				// gets removed in the sweep.
				for (int i = 0; i < fulldayPane.getChildCount(); i++) {
					fulldayPane.getChildAt(i).setTag(R.id.view_dirty_flag,
							true);
				}

				for (int i = 0; i < timedPane.getChildCount(); i++) {
					timedPane.getChildAt(i).setTag(R.id.view_dirty_flag,
							true);
				}

				// Process event cursor.
				if (eventCursor != null && eventCursor.isClosed() == false && eventCursor.moveToFirst()) {
					do {
						long id = eventCursor.getLong(0);

						boolean allday = eventCursor.getInt(6) == 1;

						if (allday) {
							boolean foundView = false;
							int viewCount = fulldayPane.getChildCount();

							for (int i = 0; i < viewCount; i++) {
								View view = fulldayPane.getChildAt(i);

								if (view.getClass() != EventTextView.class) {
									continue;
								}

								EventTag event = (EventTag) view.getTag();

								// All-day views are matched on the event id alone.
								if (event.getId() == id) {
									event.loadFromCursor(eventCursor);
									view.setTag(event);
									view.setTag(R.id.view_dirty_flag, false);
									foundView = true;
									break;
								}
							}

							// New views are staged rather than added, so later rows scan only
							// views that existed before this rebuild.
							if (!foundView) {
								EventTag newEvent = new EventTag(eventCursor);
								
								EventTextView eventView = new EventTextView(getActivity(), true, scaleAllday);
								eventView.setTag(newEvent);
								eventView.updateDisplay();
								eventView.setTag(R.id.view_dirty_flag, false);
								stagedFDViews.add(eventView);
							}
						} else {
							// Use timedPane
							long start = eventCursor.getLong(9);
							long end = eventCursor.getLong(10);

							// Rows with a null end are skipped; in a do-while, continue still
							// evaluates moveToNext, so the loop advances.
							if (eventCursor.isNull(10))
								continue;

							boolean foundView = false;
							int viewCount = timedPane.getChildCount();

							for (int i = 0; i < viewCount; i++) {
								View view = timedPane.getChildAt(i);

								if (view.getClass() != EventView.class) {
									continue;
								}

								EventRecord event = (EventRecord) view.getTag();

								// Matching on id, begin and end keeps separate instances of the
								// same event as separate views.
								if (event.getEventId() == id && event.getBegin() == start && event.getEnd() == end) {
									event.readCursor(eventCursor);
									view.setTag(event);
									view.setTag(R.id.view_dirty_flag, false);
									foundView = true;
									break;
								}
							}

							if (!foundView) {
								EventRecord newEvent = new EventRecord(eventCursor);
								EventView eventView = new EventView(getActivity(),
										julianDay, true, scaleEvents,
										scaleAllday, scaleBasic);
								eventView.setTag(newEvent);
								eventView.bindEvent();
								eventView.setTag(R.id.view_dirty_flag,
										false);
								stagedViews.add(eventView);
							}
						}

					} while (eventCursor != null  && eventCursor.moveToNext());
				}

				// Process day cursor.
				if (CalActivity.tasksAppInstalled && dayCursor != null && dayCursor.isClosed() == false && dayCursor.moveToFirst()) {
					// todayRef is today's date at midnight in the same UTC-relabelled convention,
					// and due dates are compared against it.
					final DateTime today = DateTime.now().withZoneRetainFields(
							DateTimeZone.UTC).withTime(0, 0, 0, 0);
					final long todayRef = today.getMillis();

					Cursor cursor = dayCursor;

					do {
						// Get the ID.
						long taskId = cursor.getLong(0);

						long dueDate = cursor.getLong(6);

						boolean showAsText = false;

						// A task becomes a text row in the full-day pane if column 7 is 0 or it
						// was due before today. A task due today at 14:00 gives dueTimeMs =
						// 50,400,000, which is below DAY_IN_MILLIS, so it becomes a checkbox in
						// the timed pane. A task due tomorrow at 09:00 gives 118,800,000 and
						// becomes a text row.
						if (cursor.getInt(7) == 0 || dueDate < todayRef) {
							showAsText = true;
						} else {
							boolean hasDueTime = cursor.getLong(5) == 1;
							if (hasDueTime) {
								long dueTimeMs = dueDate - todayRef;

								if (dueTimeMs < 0
										|| dueTimeMs >= DateUtils.DAY_IN_MILLIS)
									showAsText = true;
							}
						}

						if (!showAsText) {
							boolean foundView = false;

							int viewCount = timedPane.getChildCount();
							for (int i = 0; i < viewCount; i++) {
								View view = timedPane.getChildAt(i);

								if (view.getClass() != TaskCheckBox.class) {
									continue;
								}

								TaskCheckBox taskCheckBox = (TaskCheckBox) view;

								TaskInstance taskInstance = (TaskInstance) taskCheckBox
										.getTag();

								// Timed task checkboxes are matched on both the task id and the
								// due time.
								if (taskInstance.getId() == taskId
										&& taskInstance.getDue() == dueDate) {
									taskInstance.loadFromCursor(cursor);
									taskCheckBox.setTag(taskInstance);
									taskCheckBox.setTag(R.id.view_dirty_flag,
											false);
									foundView = true;
									break;
								}
							}

							if (!foundView) {
								TaskInstance newTaskInstance = new TaskInstance(
										cursor);
								TaskCheckBox checkBox = new TaskCheckBox(
										getActivity(), true, scaleEvents, scaleAllday);
								checkBox.setTag(newTaskInstance);
								checkBox.bind();
								checkBox.setTag(R.id.view_dirty_flag, false);
								stagedViews.add(checkBox);
							}
						} else {
							boolean foundView = false;
							int viewCount = fulldayPane.getChildCount();

							for (int i = 0; i < viewCount; i++) {
								View view = fulldayPane.getChildAt(i);

								if (view.getClass() != TaskRowView.class) {
									continue;
								}

								TaskRowView taskView = (TaskRowView) view;

								CursorTaskInstance taskInstance = (CursorTaskInstance) taskView.getTag();

								// Text task rows are matched on the task id alone.
								if (taskInstance.getId() == taskId) {
									taskInstance.loadFromCursor(cursor);
									taskView.setTag(taskInstance);
									taskView.setTag(R.id.view_dirty_flag, false);
									foundView = true;
									break;
								}
							}

							if (!foundView) {
								CursorTaskInstance newTaskInstance = new CursorTaskInstance(cursor);
								TaskRowView taskView2 = new TaskRowView(getActivity(), true, scaleAllday);
								taskView2.setTag(newTaskInstance);
								taskView2.bind();
								taskView2.setTag(R.id.view_dirty_flag,false);

								stagedFDViews.add(taskView2);
							}
						}
					} while (dayCursor != null && dayCursor.moveToNext());
				}

				// i advances only when a view is kept, because removeViewAt shifts the later
				// children down one slot. Kept children that are not EventTextView are cast to
				// TaskRowView.
				for (int i = 0; i < fulldayPane.getChildCount();) {
					View view = fulldayPane.getChildAt(i);

					if ((boolean) view.getTag(R.id.view_dirty_flag)) {
						fulldayPane.removeViewAt(i);
					} else {
						i++;
						if (view.getClass() == EventTextView.class)
							((EventTextView) view).updateDisplay();
						else
							((TaskRowView) view).bind();
					}
				}

				for (int i = 0; i < timedPane.getChildCount();) {
					View view = timedPane.getChildAt(i);

					if ((boolean) view.getTag(R.id.view_dirty_flag)) {
						timedPane.removeViewAt(i);
					} else {
						i++;
						if (view.getClass() == EventView.class)
							((EventView) view).bindEvent();
						else
							((TaskCheckBox) view).bind();
					}
				}

				// Staged views are added only after the sweep, so they are neither removed nor
				// bound a second time. Full-day rows get full width and wrap-content height.
				for (View view : stagedFDViews) {
					fulldayPane.addView(view);
					view.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
				}

				for (View view : stagedViews) {
					timedPane.addView(view);
				}

				DayMagicCircle circle = (DayMagicCircle) fragmentView
						.findViewById(R.id.magic_circle);

				// The circle is refreshed with the current day on every rebuild; unlike showDate,
				// this path expects it to be present.
				circle.setDay(this.julianDay, this.isToday, this.getLoaderManager());

				fragmentView.postInvalidate();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		DayLayout view = new DayLayout(getActivity());

		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle params) {
		Loader<Cursor> cl = null;
		Uri uri = null;
		String[] projection = null;
		String selection = null;
		String order = null;

		switch (id) {
		case LOAD_FLAG_EVENTS:
			// The by-day instances URI takes a start and an end Julian day, and both are
			// julianDay, so only this one day is queried.
			uri = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon().build();
			uri = ContentUris.appendId(uri.buildUpon(), julianDay).build();
			uri = ContentUris.appendId(uri.buildUpon(), julianDay).build();

			projection = CalActivity.eventProjection;

			// Only instances from visible, synced calendars are returned, earliest begin first.
			selection = "(" + CalendarContract.Calendars.VISIBLE + "=" + 1 + " AND "
					+ CalendarContract.Calendars.SYNC_EVENTS + "=" + 1 + ")";
			order = CalendarContract.Instances.BEGIN + " ASC";

			break;
		case LOAD_FLAG_TASKS:
			uri = TaskQueries.InstancesContract.instancesUri;

			projection = CalActivity.taskProjection;

			long julianDayMs = DateTimeUtils.fromJulianDay(julianDay);
			// A whole Julian day number maps to noon UTC, so subtracting the remainder by
			// DAY_IN_MILLIS drops to that date's UTC midnight. endMs is the last millisecond
			// before the next midnight, which makes the range inclusive.
			long startMs = julianDayMs - (julianDayMs % DateUtils.DAY_IN_MILLIS);
			long endMs = startMs + DateUtils.DAY_IN_MILLIS - 1;

			selection = TaskQueries.buildWhereClause(getContext(),
					CalActivity.showCompletedTasks, startMs, endMs, null);

			order = TaskQueries.buildOrderClause(CalActivity.showCompletedTasks);

			break;
		}

		// An unknown loader id leaves uri null, and null is returned.
		if (uri != null) {
			cl = new CursorLoader(getActivity(), uri, projection, selection, null, order);
		}

		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOAD_FLAG_EVENTS:
			// Only the first cursor of each loader per round is stored; later deliveries are
			// ignored until the flags are cleared.
			if ((loadedFlags & LOAD_FLAG_EVENTS) == 0) {
				loadedFlags |= LOAD_FLAG_EVENTS;
				eventCursor = cursor;
			}
			break;
		case LOAD_FLAG_TASKS:
			if ((loadedFlags & LOAD_FLAG_TASKS) == 0) {
				loadedFlags |= LOAD_FLAG_TASKS;
				dayCursor = cursor;
			}
			break;
		}

		// Rebuilding waits until every expected loader has reported: both loaders with tasks
		// installed, the events loader alone otherwise. Afterwards the flags and loadedDay are
		// cleared for the next round.
		if ((CalActivity.tasksAppInstalled && loadedFlags == (LOAD_FLAG_EVENTS | LOAD_FLAG_TASKS)) ||
			(!CalActivity.tasksAppInstalled && loadedFlags == (LOAD_FLAG_EVENTS))) {
			rebuildViews();
			loadedFlags = 0;
			loadedDay = 0;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the references keeps rebuildViews from reading cursors the loader has reset.
		eventCursor = null;
		dayCursor = null;

	}

	void startLoaders() {
		// With no day set, a day past maxJulianDay or no calendar write permission, both cursors
		// are cleared and the rebuild removes every shown view.
		if (julianDay == 0 || julianDay > CalActivity.maxJulianDay
				|| ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			eventCursor = null;
			dayCursor = null;
			rebuildViews();
			return;
		}

		// Loaders restart only when the day differs from the one last loaded.
		if (julianDay != loadedDay) {
			loadedDay = julianDay;

			try {
				getLoaderManager().restartLoader(LOAD_FLAG_EVENTS, null, this);
				if (CalActivity.tasksAppInstalled)
					getLoaderManager().restartLoader(LOAD_FLAG_TASKS, null, this);
			} catch (IllegalStateException e) {
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Both cursors held by the fragment are closed before the references are dropped.
		if(eventCursor != null)
			eventCursor.close();
		if(dayCursor != null)
			dayCursor.close();
		
		eventCursor = null;
		dayCursor = null;
		
		super.onDestroy();
	}
}
