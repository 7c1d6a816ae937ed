/*
 * Shows one week as seven scrollable per-day lists of calendar event instances and, when the tasks
 * app is installed, task instances. setDate moves to the week containing a date, relabels the
 * seven day headers and calls refresh, which restarts the event loader (id 4) and the task loader
 * (id 8) for that week's Julian day range. onLoadFinished spreads the rows into the shared
 * dayEvents lists and uses the loadState bitmask to wait for every expected loader before it sorts
 * and notifies the seven DayAgendaAdapter instances. Touches on the grid store the touched day in
 * CalActivity.currentDate, and a held press opens the event editor for that day; taps on rows open
 * editors or toggle task completion.
 */
package net.torbedex.cal;

import net.torbedex.cal.Utils.DoubleTapClickListener;

import net.torbedex.cal.Utils.ColorUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import net.torbedex.cal.tasks.TaskQueries;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

// series of vertical lists of appointments and tasks per day

public class FragmentWeekAgenda extends WeekBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Julian day numbers: firstDay is the first day of the shown week and lastDay is firstDay + 6.
	 * lastQueriedDay holds the firstDay of the query round in flight, or 0 when no round is
	 * pending.
	 */
	private long firstDay, lastDay, lastQueriedDay;
	/**
	 * Index i in dayViews and dayEvents is the offset in days from firstDay, so the valid range is
	 * 0..6.
	 */
	private RecyclerView[] dayViews;
	private ArrayList<EventBase>[] dayEvents;
	/**
	 * Bitmask of the loaders that have delivered in the current round: bit 4 for calendar events
	 * and bit 8 for tasks, so 12 means both have arrived.
	 */
	private int loadState;
	/**
	 * Set to false by WeekGridLayout when it inflates the landscape layout; the touch-to-day
	 * mapping depends on it.
	 */
	private boolean isPortrait;
	/**
	 * Font multipliers for the time, title and description spans, read from preferences in
	 * onCreateView.
	 */
	float timeTextScale, titleTextScale, detailTextScale;
	
	/**
	 * The arrays have room for the seven days; the lists and views inside them are filled only in
	 * onCreateView.
	 */
	public FragmentWeekAgenda() {
		dayViews = new RecyclerView[7];
		dayEvents = new ArrayList[7];
		isPortrait = true;
		loadState = 0;
	}
	
	// setting a new date implies that we move to the week that contains the given date,
	// but treat day slots as absolute offsets from the beginning of the week
	@Override
	void setDate(long date) {
		// Works in UTC with the time cleared, so the Julian day computed below is the calendar
		// date itself, with no zone shift.
		MutableDateTime dateTime = new MutableDateTime(date, DateTimeZone.UTC);
		dateTime.setTime(0,0,0,0);
		// find the beginning of the current week
		while (ColorUtils.toCalendarDayOfWeek(dateTime.getDayOfWeek()) != CalActivity.firstDayOfWeek) {
			// Steps back one day at a time until the weekday matches CalActivity.firstDayOfWeek,
			// in the numbering that ColorUtils.toCalendarDayOfWeek produces. For example, a
			// Thursday with a Monday week start steps back three days. dateTime then stays on the
			// week's first day and is advanced one day per header below.
			dateTime.addDays(-1);
		}

		long previousFirstDay = firstDay;
		firstDay = DateTimeUtils.toJulianDayNumber(dateTime.getMillis());
		// Headers are relabelled and data requeried only when the week changes; a new date inside
		// the same week changes nothing here.
		if (previousFirstDay != firstDay) { 
			// the week has changed
			lastDay = firstDay + 6;

			View v = getView();
			if (v != null) {
				MonthPane mp = (MonthPane) v.findViewById(R.id.monthpane);
				if (mp != null) {
					mp.setDate(date);
					mp.forceLayout();
				}
				
				DateTime dt1;

				// The month label uses the passed date, not the week's first day, so a week that
				// spans two months shows the month of the selected date.
				dt1 = new DateTime(date, DateTimeZone.UTC);
				TextView tv = (TextView) v.findViewById(R.id.monthname);
				tv.setTextColor(CalActivity.secondaryTextColor);
				tv.setText(dt1.monthOfYear().getAsText());

				// Takes the local wall-clock date and reinterprets it as UTC, so today's Julian
				// number lines up with the UTC-based firstDay.
				long today = DateTimeUtils.toJulianDayNumber(new DateTime(new DateTime()).withZoneRetainFields(DateTimeZone.UTC).getMillis());
				// Each header is coloured the same way: today gets white or eventColor, depending
				// on whether alertListItemTextColor is dark; an enabled weekday gets
				// highlightColor; any other day gets secondaryTextColor.
				tv = (TextView) v.findViewById(R.id.dayname1);
				tv.setText(dateTime.getDayOfMonth() + " " + dateTime.dayOfWeek().getAsText());
				if (firstDay == today) {
					tv.setTextColor(ColorUtils.isDarkColor(CalActivity.alertListItemTextColor)? Color.WHITE: CalActivity.eventColor);
				}
				else if (CalActivity.dayEnabled[ColorUtils.toCalendarDayOfWeek(dateTime.getDayOfWeek())]) {
					tv.setTextColor(CalActivity.highlightColor);
				}
				else {
					tv.setTextColor(CalActivity.secondaryTextColor);
				}

				dateTime.addDays(1);
				tv = (TextView) v.findViewById(R.id.dayname2);
				tv.setText(dateTime.getDayOfMonth() + " " + dateTime.dayOfWeek().getAsText());
				if (firstDay + 1 == today) {
					tv.setTextColor(ColorUtils.isDarkColor(CalActivity.alertListItemTextColor)? Color.WHITE: CalActivity.eventColor);
				}
				else if (CalActivity.dayEnabled[ColorUtils.toCalendarDayOfWeek(dateTime.getDayOfWeek())]) {
					tv.setTextColor(CalActivity.highlightColor);
				}
				else {
					tv.setTextColor(CalActivity.secondaryTextColor);
				}

				dateTime.addDays(1);
				tv = (TextView) v.findViewById(R.id.dayname3);
				tv.setText(dateTime.getDayOfMonth() + " " + dateTime.dayOfWeek().getAsText());
				if (firstDay + 2 == today) {
					tv.setTextColor(ColorUtils.isDarkColor(CalActivity.alertListItemTextColor)? Color.WHITE: CalActivity.eventColor);
				}
				else if (CalActivity.dayEnabled[ColorUtils.toCalendarDayOfWeek(dateTime.getDayOfWeek())]) {
					tv.setTextColor(CalActivity.highlightColor);
				}
				else {
					tv.setTextColor(CalActivity.secondaryTextColor);
				}

				dateTime.addDays(1);
				tv = (TextView) v.findViewById(R.id.dayname4);
				tv.setText(dateTime.getDayOfMonth() + " " + dateTime.dayOfWeek().getAsText());
				if (firstDay + 3 == today) {
					tv.setTextColor(ColorUtils.isDarkColor(CalActivity.alertListItemTextColor)? Color.WHITE: CalActivity.eventColor);
				}
				else if (CalActivity.dayEnabled[ColorUtils.toCalendarDayOfWeek(dateTime.getDayOfWeek())]) {
					tv.setTextColor(CalActivity.highlightColor);
				}
				else {
					tv.setTextColor(CalActivity.secondaryTextColor);
				}

				dateTime.addDays(1);
				tv = (TextView) v.findViewById(R.id.dayname5);
				tv.setText(dateTime.getDayOfMonth() + " " + dateTime.dayOfWeek().getAsText());
				if (firstDay + 4 == today) {
					tv.setTextColor(ColorUtils.isDarkColor(CalActivity.alertListItemTextColor)? Color.WHITE: CalActivity.eventColor);
				}
				else if (CalActivity.dayEnabled[ColorUtils.toCalendarDayOfWeek(dateTime.getDayOfWeek())]) {
					tv.setTextColor(CalActivity.highlightColor);
				}
				else {
					tv.setTextColor(CalActivity.secondaryTextColor);
				}

				dateTime.addDays(1);
				tv = (TextView) v.findViewById(R.id.dayname6);
				tv.setText(dateTime.getDayOfMonth() + " " + dateTime.dayOfWeek().getAsText());
				if (firstDay + 5 == today) {
					tv.setTextColor(ColorUtils.isDarkColor(CalActivity.alertListItemTextColor)? Color.WHITE: CalActivity.eventColor);
				}
				else if (CalActivity.dayEnabled[ColorUtils.toCalendarDayOfWeek(dateTime.getDayOfWeek())]) {
					tv.setTextColor(CalActivity.highlightColor);
				}
				else {
					tv.setTextColor(CalActivity.secondaryTextColor);
				}

				dateTime.addDays(1);
				tv = (TextView) v.findViewById(R.id.dayname7);
				tv.setText(dateTime.getDayOfMonth() + " " + dateTime.dayOfWeek().getAsText());
				if (firstDay + 6 == today) {
					tv.setTextColor(ColorUtils.isDarkColor(CalActivity.alertListItemTextColor)? Color.WHITE: CalActivity.eventColor);
				}
				else if (CalActivity.dayEnabled[ColorUtils.toCalendarDayOfWeek(dateTime.getDayOfWeek())]) {
					tv.setTextColor(CalActivity.highlightColor);
				}
				else {
					tv.setTextColor(CalActivity.secondaryTextColor);
				}	

				// Clearing lastQueriedDay lets refresh start a new query round for the new week,
				// even if one was in flight for the old week.
				lastQueriedDay = 0;
				if (CalActivity.permissionsRequested) refresh();
			}
		}
	}

	/**
	 * Requires onCreateView to have run, because it dereferences every entry of dayViews.
	 */
	void notifyAdapters() {
		for (int i = 0; i < 7; i++) {
			dayViews[i].getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// WeekGridLayout inflates the portrait or landscape layout, which must contain
		// recyclerview1 through recyclerview7.
		WeekGridLayout ll = new WeekGridLayout(getActivity());
		
		dayViews[0] = (RecyclerView) ll.findViewById(R.id.recyclerview1);
		dayViews[1] = (RecyclerView) ll.findViewById(R.id.recyclerview2);
		dayViews[2] = (RecyclerView) ll.findViewById(R.id.recyclerview3);
		dayViews[3] = (RecyclerView) ll.findViewById(R.id.recyclerview4);
		dayViews[4] = (RecyclerView) ll.findViewById(R.id.recyclerview5);
		dayViews[5] = (RecyclerView) ll.findViewById(R.id.recyclerview6);
		dayViews[6] = (RecyclerView) ll.findViewById(R.id.recyclerview7);
		for (int i = 0; i < 7; i++) {
			dayEvents[i] = new ArrayList<EventBase>();
			// Each adapter gets its day index, so it reads dayEvents[i] when it binds, counts or
			// resizes.
			dayViews[i].setAdapter(new DayAgendaAdapter(i));
			RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
			dayViews[i].setLayoutManager(linearLayoutManager);
		}
		
		// Loads the shared preferences lazily in case the activity has not set them yet.
		if (CalActivity.prefs == null) CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        timeTextScale = CalActivity.prefs.getFloat("FD01", 1.1f);
        titleTextScale = CalActivity.prefs.getFloat("FD02", 1.0f);
        detailTextScale = CalActivity.prefs.getFloat("FD03", 0.8f);
        
		return ll;
	}

    ///////////////////////////////////
    // Loader methods
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		Uri uri;
		Uri.Builder builder;
		String selection;
		String[] projection;
		String sortOrder = null;
		


		// Create a new CursorLoader with the following query parameters.
		switch (id) {
		case 4: // calendar events
			builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
			// CONTENT_BY_DAY_URI takes the start and end Julian days as two path segments, so the
			// query covers firstDay through lastDay inclusive.
			ContentUris.appendId(builder, firstDay);
			ContentUris.appendId(builder, lastDay);
			uri = builder.build();
			
			projection = CalActivity.eventProjection;		
			selection = "(visible=1 AND sync_events=1)";
			sortOrder = "begin ASC";
			
			cursorLoader = new CursorLoader(getActivity(), uri, projection, selection, null, sortOrder);
			break;

		case 8: // tasks
			uri = TaskQueries.InstancesContract.instancesUri;
			projection = CalActivity.taskProjection;
			
			// Turns the week into a millisecond range from UTC midnight of firstDay to one
			// millisecond before UTC midnight seven days later, covering all seven days inclusive.
			DateTime dt1 = new DateTime(DateTimeUtils.fromJulianDay(firstDay), DateTimeZone.UTC);
			long dayStart = dt1.withTime(0, 0, 0, 0).getMillis();
			long dayEnd = new DateTime(dayStart, DateTimeZone.UTC).plusDays(7).getMillis() - 1;
			
			selection = TaskQueries.buildWhereClause(getContext(), false, dayStart, dayEnd, null);
			sortOrder = TaskQueries.buildOrderClause(false);
			cursorLoader = new CursorLoader(getActivity(), uri, projection, selection, null, sortOrder);
			break;
		}

		// Stays null for any id other than 4 or 8.
		return cursorLoader;
	}

	// ready the interface when the selected dates have been re-queried
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A loader that delivers again on its own after a content change starts a new round of
		// both queries, so the other loader's rows are read again too.
		if (lastQueriedDay == 0) {
			refresh();
			return;
		}
		// The first delivery of a round, while loadState is 0, empties all seven lists, so the
		// events and tasks that follow rebuild them from scratch.
		if (data != null) {
			if (loadState == 0) {
				for (int i = 0; i < 7; i++) {
					dayEvents[i].clear();
				}
			}
			switch (loader.getId()) {
			case 4:
				// The bit check drops a second delivery from the same loader inside one round, so
				// rows are not added twice.
				if ((loadState & 4) == 0) {
					loadState |= 4;
					while (data.moveToNext()) {
						CalendarEvent event = new CalendarEvent().fillFromCursor(getActivity(), data);
	                    // A multi-day event is added to every day it covers, clamped to the week.
	                    // For example, an event running from firstDay-2 to firstDay+1 gives
	                    // startDay 0 and endDay 1, so it appears in the first two columns.
	                    int startDay = (int) (Math.max(firstDay, event.firstJulianDay) - firstDay);
	                    int endDay = (int) (Math.min(lastDay, event.lastJulianDay) - firstDay);
	                    for (int i = startDay; i <= endDay; i++) dayEvents[i].add(event);
					}
				}
				break;
				
    		case 8:
    			if ((loadState & 8) == 0) {
    				// Computed as in setDate, so today is the local calendar date expressed as a
    				// UTC Julian day.
    				long today = DateTimeUtils.toJulianDayNumber(new DateTime(new DateTime()).withZoneRetainFields(DateTimeZone.UTC).getMillis());
    				loadState |= 8;
    				while (data.moveToNext()) {
    					TaskEvent event = new TaskEvent().fillFromCursor(getActivity(), data);
    					int startDay;
                        // Overdue tasks are moved to today only when overdueTasksOnToday is set.
                        // Otherwise they stay on their own day or are dropped below.
                        if (CalActivity.overdueTasksOnToday && event.julianDay < today) {
                        	// task is overdue, so move it forward to today
                        	startDay = (int) (today - firstDay);
                        }
                        else {
                        	startDay = (int) (event.julianDay - firstDay);
                        }
                        // Tasks whose day falls outside 0..6 relative to firstDay are not shown.
                        if (startDay >= 0 && startDay < 7) dayEvents[startDay].add(event);
    				}
    			}
    			break;
			}
			// The round is complete when every expected loader has delivered: both bits (12) if
			// the tasks app is installed, otherwise only the events bit (4).
			if (
					(CalActivity.tasksAppInstalled && loadState == 12)
					||
					(!CalActivity.tasksAppInstalled && loadState == 4)
			) {
				for (int i = 0; i < 7; i++) {
					Collections.sort(dayEvents[i], new Comparator<EventBase> () {
						@Override
						public int compare(EventBase l, EventBase r) {
							return compareEvents(l, r);
						}
						public int compareEvents(EventBase lhs, EventBase rhs)
					    {
					        // Task start times are compared as stored, while calendar event starts
					        // are first moved to UTC with the same wall-clock fields.
					        Long _lhs = (lhs.getClass() == TaskEvent.class)?lhs.start.getMillis():lhs.start.withZoneRetainFields(DateTimeZone.UTC).getMillis();
					        Long _rhs = (rhs.getClass() == TaskEvent.class)?rhs.start.getMillis():rhs.start.withZoneRetainFields(DateTimeZone.UTC).getMillis();

					        int res = _lhs.compareTo(_rhs);
					        // When start times are equal, a task sorts before a calendar event.
					        if (res == 0) {
					        	if (lhs.getClass() == TaskEvent.class && rhs.getClass() != TaskEvent.class) return -1;
					        	if (lhs.getClass() != TaskEvent.class && rhs.getClass() == TaskEvent.class) return 1;
					        }
					        return res;
					    }
					});
				}
				notifyAdapters();
				View v = getView();
				if (v != null) {
					v.postInvalidate();
				}
				// Resetting both fields closes the round; a later delivery then finds
				// lastQueriedDay at 0 and starts a fresh round through refresh.
				loadState = 0;
				lastQueriedDay = 0;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}


	@Override
	void refresh() {
		// Queries run only after setDate has set a week, while the week ends at or before
		// CalActivity.maxJulianDay, and while WRITE_CALENDAR is granted. Otherwise the adapters
		// are only redrawn with the lists they already hold.
		if (firstDay != 0 // WeekBaseFragment has called setDate()
                && lastDay <= CalActivity.maxJulianDay 
                && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
			// Starts a round only if none is pending for this week, so repeated calls before
			// onLoadFinished completes do not restart the loaders.
			if (lastQueriedDay != firstDay) {
				lastQueriedDay = firstDay;
				try {
					getLoaderManager().restartLoader(4, null, this);
					// The task loader runs only when the tasks app is installed, which matches the
					// completion test in onLoadFinished.
					if (CalActivity.tasksAppInstalled) getLoaderManager().restartLoader(8, null, this);
				}
				catch (IllegalStateException ignore) {
					// fragment is not yet attached to an activity
				}
	        }
		}
		else {
			notifyAdapters();
		}
    }
	

	private class WeekGridLayout extends LinearLayout {

		// ///////////////////////
		// loads the seven
		// week days
		public WeekGridLayout(Context context) {
			super(context);

			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				li.inflate(R.layout.fragment_week_agenda, this, true);
			}
			else {
				// isPortrait stays true from the fragment constructor unless the landscape layout
				// is chosen here.
				isPortrait = false;
				li.inflate(R.layout.fragment_week_agenda_land, this, true);
			}
			setHapticFeedbackEnabled(CalActivity.hapticFeedbackEnabled);
		}

		/**
		 * The handler delays the long-press action; activity is captured when the layout is
		 * constructed.
		 */
		private final Handler handler = new Handler();
		private final Activity activity = getActivity();

		private Runnable mLongPressed = new Runnable() {
			public void run() {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				// Opens the editor at noon on the day stored in CalActivity.currentDate by the
				// touch that started the press, passing id -1 and mode 1.
				DateTime dt = new DateTime(CalActivity.currentDate).withTime(12, 0, 0, 0);
    			Intent i = new Intent(activity, EventEditActivity.class);
    			i.putExtra("id", -1L);
    			i.putExtra("dfrom", dt.getMillis());
    			i.putExtra("mode", 1);
    			// The fragment may have been detached during the one-second delay, so the launch
    			// is skipped when getActivity() returns null.
    			if (getActivity() != null) {
	    			getActivity().startActivityForResult(i, 3);
	    			getActivity().overridePendingTransition(R.anim.slide_down, R.anim.fade_out);	    			
    			}
			}
		};
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			int action = ev.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

				float x = ev.getX();
				float y = ev.getY();
				int dayClicked = -1;
				// The grid is measured on the fragment's root view, which is this layout.
				View v = getView();
				if (v != null) {
					float w = v.getWidth();
					float h = v.getHeight();
					if (isPortrait) {
						// Portrait is a grid of 2 columns by 4 rows. In the top row only the left
						// cell is a day (0); the right cell gives -1. Lower rows map to yp*2+xp-1;
						// for example, yp=1 and xp=0 give day 1, and yp=3 and xp=1 give day 6.
						int xp = (int) (x / (w / 2));
						int yp = (int) (y / (h / 4));
						if (yp > 0) dayClicked = (yp * 2) + xp - 1;
						else {
							if (xp == 0) {
								dayClicked = 0;
							}
							else {
								dayClicked = -1;
							}
						}
					}
					else {
						// Landscape is a grid of 4 columns by 2 rows mapped to yp*4+xp-1, so the
						// top-left cell gives -1 and yp=1, xp=3 gives day 6.
						int xp = (int) (x / (w / 4));
						int yp = (int) (y / (h / 2));
						dayClicked = (yp * 4) + xp - 1;
					}

					if (dayClicked > -1) {
						CalActivity.currentDate.setMillis(DateTimeUtils.fromJulianDay(firstDay + dayClicked));
						CalActivity.currentDate.setTime(0,0,0,0);
						// Any earlier pending long press is cancelled, so only the latest touch
						// can fire after one second.
						handler.removeCallbacks(mLongPressed);
						handler.postDelayed(mLongPressed, 1000);
						Log.e("onIntercept", "ACTION_DOWN start");
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(mLongPressed);
				Log.e("onIntercept", "ACTION_UP stop");
				break;
			}

			// Returning false never steals the gesture, so the child lists still scroll and
			// receive taps while the long-press timer runs.
			return false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			final int action = ev.getAction();
			// Returning true for ACTION_DOWN keeps this layout receiving the rest of the gesture
			// when no child takes it.
			boolean result = true;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				Log.e("onTouchEvent", "ACTION_DOWN");
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(mLongPressed);
				Log.e("onTouchEvent", "ACTION_UP");
				// falls through to the parent handling
			default:
				result = super.onTouchEvent(ev);
				break;
			}
			return result;
		}
	}
	
    private class DayAgendaAdapter extends RecyclerView.Adapter<DayAgendaAdapter.AgendaViewHolder> {
    	int dayIndex;
        class AgendaViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout body;
            public ImageView statusIcon;
            public TextView titleView;
            public AgendaViewHolder(View v) {
                super(v);
                body = (LinearLayout) v.findViewById(R.id.body);
                statusIcon = (ImageView) v.findViewById(R.id.status);
                titleView = (TextView) v.findViewById(R.id.title);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
        }

        public DayAgendaAdapter(int day) {
        	dayIndex = day;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public AgendaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_week_agenda_row, parent, false);
            AgendaViewHolder vh = new AgendaViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final AgendaViewHolder holder, final int position) {
        	// limit the title lines when the day has many entries
            if (dayEvents[dayIndex].size() > 3) {
            	holder.titleView.setMaxLines(1);
            }
            else {
            	holder.titleView.setMaxLines(2);            	
            }
            
  			if (dayEvents[dayIndex].get(position).getClass() == TaskEvent.class) {
  				final TaskEvent event = (TaskEvent) dayEvents[dayIndex].get(position); 
  				
  				holder.statusIcon.setVisibility(View.VISIBLE);
	  	        // A flagged task is drawn faded, with a checked icon and struck-through text. Each
	  	        // branch sets every one of these properties, because recycled holders keep the
	  	        // previous row's state.
	  	        if (event.flagged) {
					holder.body.setAlpha(0.5f);
					holder.statusIcon.setImageResource(R.drawable.ic_round_checkbox_set_verysmall);
					holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	  	        }
	  	        else {
					holder.body.setAlpha(1.0f);
					holder.statusIcon.setImageResource(R.drawable.ic_round_checkbox_unset_verysmall);
					holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
	  	        }
	  	        
				String timeText = "";
				if (!event.allDay) {
					java.text.DateFormat shortTimeFormat = DateFormat.getTimeFormat(getActivity());
      				shortTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));	// task times are formatted without zone conversion
					// Task times are formatted in UTC, so the stored fields print as they are. The
					// output loses its whitespace and is lowercased, for example "9:30 AM" becomes
					// "9:30am ".
					timeText = shortTimeFormat.format(event.start.getMillis()).replaceAll("\\s", "").toLowerCase() + " "; 
			  	    if (event.hasReminder) {
		  	            timeText += "\u23f0 ";
		  	        }
				}
	            
	  	        if (ColorUtils.isDarkColor(event.color)) {
	  	        	holder.titleView.setTextColor(Color.WHITE);
	  	        }
	  	        else {
	  	        	holder.titleView.setTextColor(0xFF202020);
	  	        }
				holder.body.getBackground().setColorFilter(event.color, PorterDuff.Mode.SCREEN);

	  	        // An empty or null title is replaced on the event object itself, so the
	  	        // placeholder stays for later binds.
	  	        if (event.title == null || event.title.isEmpty()) event.title = getString(R.string.no_title);
	
	  	        int timeLength = timeText.length();
	            float baseSize = holder.titleView.getTextSize();
				// The time prefix and the title get separate spans, sized from the view's current
				// text size times the configured scales.
				SpannableString ss = new SpannableString(timeText + event.title);
	            // make the time string bold 
	            ss.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, (int) (baseSize * timeTextScale), null, null), 0, timeLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            // give the title normal emphasis
	            ss.setSpan(new TextAppearanceSpan("sans-serif", Typeface.NORMAL, (int) (baseSize * titleTextScale), null, null), timeLength, event.title.length() + timeLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.titleView.setText(ss);
	
				holder.body.setOnClickListener(new DoubleTapClickListener(){

					@Override
					public void onSingleTap(View v) {
	  					openTaskEditor();					
					}

					@Override
					public void onDoubleTap(View v) {
	  					// The icon flips at once for feedback; the completion write and the
	  					// requery follow 500 ms later.
	  					if (event.flagged) {
	  						holder.statusIcon.setImageResource(R.drawable.ic_round_checkbox_unset_verysmall);
	  					}
	  					else {
		  					holder.statusIcon.setImageResource(R.drawable.ic_round_checkbox_set_verysmall);
	  					}
						(new Handler()).postDelayed(new Runnable(){
							public void run(){
								// Passes the inverse of the current flag together with the
								// recurrence flag and start time, then refreshes so the lists show
								// the new state.
								AgendaDayListAdapter.completeTask(getContext(), event.id, !event.flagged, event.recurring, event.start.getMillis());
				 
								if (CalActivity.permissionsRequested) refresh();
							}
						}, 500);
					}
					
					private void openTaskEditor() {
						try {
		  					// The editor is started by action name, and startActivityForResult is
		  					// called on the fragment with request code 9. If no activity handles
		  					// the action, the tap does nothing.
		  					Intent i = new Intent("net.torbedex.tasks.TasksEditActivity");
		  					i.putExtra("id", event.id);
		  					FragmentWeekAgenda.this.startActivityForResult(i, 9);
		  			        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						}
						catch(ActivityNotFoundException e){
							// no such activity on this device
						}						
					}	
				});

  			}
  			else {
  				final CalendarEvent event = (CalendarEvent) dayEvents[dayIndex].get(position); 
  				holder.statusIcon.setVisibility(View.GONE);
  		        holder.body.setAlpha(1.0f);
          		// A flagged calendar event uses the inverse theme colours and struck-through text
          		// instead of its own colour; the else branch resets the strike-through for
          		// recycled holders.
          		if (event.flagged) {
        			holder.body.getBackground().setColorFilter(CalActivity.secondaryTextInverseColor, PorterDuff.Mode.SCREEN);
        			holder.titleView.setTextColor(CalActivity.primaryTextInverseColor);
      				holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        		}
        		else{
      		        if (ColorUtils.isDarkColor(event.color)) {
      		        	holder.titleView.setTextColor(Color.WHITE);
      		        }
      		        else {
      		        	holder.titleView.setTextColor(0xFF202020);
      		        }
    				holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    				holder.body.getBackground().setColorFilter(event.color, PorterDuff.Mode.SCREEN);
        		}
  		    	
    			String timeText = "";
        		if (!event.allDay) {
					java.text.DateFormat shortTimeFormat = DateFormat.getTimeFormat(getActivity());
      				// Calendar event times are formatted in CalActivity.timeZone, unlike task
      				// times, which use UTC.
      				shortTimeFormat.setTimeZone(CalActivity.timeZone);
        			// A timed event that began on an earlier day shows an arrow instead of a start
        			// time. For example, an event starting on day 0 and bound in column 2 shows
        			// the arrow there.
        			if (event.firstJulianDay < firstDay + dayIndex) {
        				timeText = "\u21d2  ";
        			}
        			else {
        				timeText = shortTimeFormat.format(event.start.getMillis()).replaceAll("\\s", "").toLowerCase() + " "; 
        			}
    		    	if (event.hasReminder) {
    		            timeText += "\u23f0 ";
    		        }
        		}
        		
    			if (event.title == null || event.title.isEmpty()) event.title = getString(R.string.no_title);			

    			int timeLength = timeText.length();

        		float baseSize = holder.titleView.getTextSize();
    			// The text is time + title + space + description, so the description span starts
    			// one character after the title ends.
    			SpannableString ss = new SpannableString(timeText + event.title + " " + event.description);
                // The bold span is skipped when there is no time prefix, as for all-day events.
                if (timeLength > 0) ss.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, (int) (baseSize * timeTextScale), null, null), 0, timeLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new TextAppearanceSpan("sans-serif", Typeface.NORMAL, (int) (baseSize * titleTextScale), null, null), timeLength, event.title.length() + timeLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!TextUtils.isEmpty(event.description)) ss.setSpan(new TextAppearanceSpan("sans-serif", Typeface.ITALIC, (int) (baseSize * detailTextScale), null, null), event.title.length() + timeLength + 1, event.description.length() + event.title.length() + timeLength + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    			holder.titleView.setText(ss);
    			
    			holder.body.setOnClickListener(new DoubleTapClickListener() {
    				@Override
    				public void onSingleTap(View v) {
    	    			// Both taps act only while the fragment is attached. They hide the shared
    	    			// floating button and open EventEditActivity with request code 3: mode 0
    	    			// on a single tap and mode 7 on a double tap.
    	    			if (FragmentWeekAgenda.this.isAdded()) {
    	        			CalActivity.fab.hide();
    	        			Intent i = new Intent(getActivity(), EventEditActivity.class);
    	        			i.putExtra("id", event.id);
    	        			i.putExtra("dfrom", event.start.getMillis());
    	        			i.putExtra("mode", 0);
    	        			getActivity().startActivityForResult(i, 3);
    	        			getActivity().overridePendingTransition(R.anim.slide_down, R.anim.fade_out);
    	    			}
    				}
    				@Override
    				public void onDoubleTap(View v) {
    	    			if (FragmentWeekAgenda.this.isAdded()) {
    	        			CalActivity.fab.hide();
    		    			Intent i = new Intent(getActivity(), EventEditActivity.class);
    		    			i.putExtra("id", event.id);
    		    			i.putExtra("dfrom", event.start.getMillis());
    		    			i.putExtra("mode", 7);
    		    			getActivity().startActivityForResult(i, 3);
    		    			getActivity().overridePendingTransition(R.anim.slide_down, R.anim.fade_out);
    	    			}
    				}
    			});
    			
  			}
        }
        
        // Return the size of the dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The row count follows the day's list, which onLoadFinished rebuilds before it calls
            // notifyAdapters.
            return dayEvents[dayIndex].size();
        }
    }
}
