/*
 * Binds agenda rows for one day from a shared list of calendar events and tasks, and writes task
 * completion back through the tasks content provider. getView fills a recycled row in one of three
 * ways: rows with no start show only a title, events show times and day counters for multi-day
 * spans, and tasks show a date or time plus a check box. Ticking the box or double-tapping a task
 * row calls completeTask after a 500 ms delay and then notifies the OnChangeListener given to
 * setListener. completeTask either sets the status directly through setTaskCompleted or, for a
 * recurring original, moves its due date to the next occurrence and inserts a completed copy that
 * getLastSiblingPosition places after the list's last top-level task.
 */
package net.torbedex.cal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.Utils.DoubleTapClickListener;
import net.torbedex.cal.recurrence.RecurrenceBuilder;
import net.torbedex.cal.recurrence.RecurrenceCalculator;
import net.torbedex.cal.recurrence.RecurrenceException;
import net.torbedex.cal.recurrence.RecurrenceRule;
import net.torbedex.cal.tasks.TaskQueries;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;

public class AgendaDayListAdapter extends ArrayAdapter<EventBase> implements ListAdapter
{
	/**
	 * Same list object handed to the superclass; getView reads it while holding its lock, so code
	 * that changes it under the same lock cannot interleave with binding a row.
	 */
	private final ArrayList<EventBase> items;
	private Activity activity;
	/**
	 * Notified after a row completes or reopens a task; assigned through setListener.
	 */
	OnChangeListener listener;

	public AgendaDayListAdapter( Activity a, ArrayList<EventBase> items )
	{
		super( a, R.layout.fragment_agenda_month_row, items );
		this.items = items;
		activity = a;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent )
	{
		// The whole bind runs under the list's lock, including the read of the item at this
		// position.
		synchronized ( items )
		{
			View v = convertView;
			// This fresh holder is only filled when a row is inflated; for a recycled view it is
			// replaced by the holder stored in the view's tag, which both branches below store
			// again.
			ViewHolder holder = new ViewHolder();

			final EventBase o = items.get( position );

			if ( v == null )
			{
				LayoutInflater vi = ( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				v = vi.inflate( R.layout.fragment_agenda_month_row, parent, false );
				holder.bodyView = ( RelativeLayout ) v.findViewById( R.id.body );
				holder.colorPatchView = ( ImageView ) v.findViewById( R.id.color_patch );
				holder.startTimeView = ( TextView ) v.findViewById( R.id.time1 );
				holder.endTimeView = ( TextView ) v.findViewById( R.id.time2 );
				holder.titleView = ( TextView ) v.findViewById( R.id.title );
				holder.addressFrameView = ( LinearLayout ) v.findViewById( R.id.address_frame );
				holder.addressView = ( TextView ) v.findViewById( R.id.address );
				holder.alarmIconView = ( ImageView ) v.findViewById( R.id.has_alarm );
				holder.checkBox = ( CheckBox ) v.findViewById( R.id.status );
			}
			else
			{
				holder = ( ViewHolder ) v.getTag();
			}

			// Loads the shared preferences on demand so rows can bind before the activity has set
			// them.
			if ( CalActivity.prefs == null )
				CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences( getContext() );

			// Each multiplier defaults to 1, giving 14, 13, 16 and 12 sp; a stored 1.5 under FM02
			// makes the start time 21 sp and the end time 19.5 sp.
			float textSizeMultiplier = CalActivity.prefs.getFloat( "FM02", 1 );
			holder.startTimeView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 * textSizeMultiplier );
			holder.endTimeView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 13 * textSizeMultiplier );

			// Text size
			textSizeMultiplier = CalActivity.prefs.getFloat( "FM03", 1 );
			holder.titleView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16 * textSizeMultiplier );

			textSizeMultiplier = CalActivity.prefs.getFloat( "FM04", 1 );
			holder.addressView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 12 * textSizeMultiplier );


			// A row without a start shows only its title; every other part is hidden.
			if ( o.start == null )
			{
				holder.startTimeView.setText( "" );
				holder.endTimeView.setText( "" );
				holder.colorPatchView.setVisibility( View.GONE );
				holder.addressFrameView.setVisibility( View.GONE );
				holder.alarmIconView.setVisibility( View.GONE );
				holder.checkBox.setVisibility( View.GONE );

				// Clears strike-through and dimming left on the view by a flagged row it was
				// recycled from.
				holder.titleView.setPaintFlags( holder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG) );
				holder.titleView.setAlpha( 1.0f );
				holder.titleView.setText( o.title );

				v.setTag( holder );
				// A null body tag makes both tap handlers ignore this row.
				holder.bodyView.setTag( null );
			}
			else
			{
				holder.colorPatchView.setVisibility( View.VISIBLE );

				String time1 = "";
				String time2 = "";

				DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat( getContext() );
				// Compares exact classes, so only a CalendarEvent itself takes this branch; every
				// other item is formatted as a task.
				if ( o.getClass() == CalendarEvent.class )
				{
					dateFormat.setTimeZone( CalActivity.timeZone );
					// Counts both end days: with firstJulianDay 100 and lastJulianDay 102 the span
					// is 3, and a current date on day 101 gives daysFromFirst 2.
					int totalJulianDays = ( int ) ( ( ( CalendarEvent ) o ).lastJulianDay - ( ( CalendarEvent ) o ).firstJulianDay + 1 );
					int daysFromFirst = ( int ) ( DateTimeUtils.toJulianDayNumber( CalActivity.currentDate.getMillis() ) - ( ( CalendarEvent ) o ).firstJulianDay + 1 );

					// Because && binds tighter than ||, this matches all-day events and middle
					// days of a multi-day span; in the example above, day 101 shows the all-day
					// label and "(2/3 …)".
					if ( o.allDay || totalJulianDays > 1 && daysFromFirst != 1 && daysFromFirst != totalJulianDays )
					{
						time1 = getContext().getResources().getString( R.string.allday_short );
						if ( totalJulianDays > 1 )
							time2 = String.format( "(%d/%d %s)", daysFromFirst, totalJulianDays, getContext().getResources().getString( R.string.days_plural ) );
					}
					else if ( totalJulianDays > 1 && daysFromFirst == 1 )
					{
						// Whitespace is removed and the text lowercased, so "9:30 AM" becomes
						// "9:30am".
						time1 = dateFormat.format( o.start.getMillis() ).replaceAll( "\\s", "" ).toLowerCase();
						time2 = String.format( "(%d/%d %s)", daysFromFirst, totalJulianDays, getContext().getResources().getString( R.string.days_plural ) );
					}
					else if ( totalJulianDays > 1 && daysFromFirst == totalJulianDays )
					{
						time1 = String.format( "(%d/%d %s)", daysFromFirst, totalJulianDays, getContext().getResources().getString( R.string.days_plural ) );
						time2 = dateFormat.format( ( ( CalendarEvent ) o ).end.getMillis() ).replaceAll( "\\s", "" ).toLowerCase();
					}
					else
					{
						time1 = dateFormat.format( o.start.getMillis() ).replaceAll( "\\s", "" ).toLowerCase();
						// An event whose end equals its start shows only the start time.
						if ( o.start.getMillis() != ( ( CalendarEvent ) o ).end.getMillis() )
							time2 = dateFormat.format( ( ( CalendarEvent ) o ).end.getMillis() ).replaceAll( "\\s", "" ).toLowerCase();
					}
				}
				else
				{
					// A due value of -1 marks a task without a due date; such tasks get no time
					// text.
					boolean noDue = o.start.getMillis() == -1;
					DateTime today = new DateTime( CalActivity.currentDate );
					// Tasks outside the current day show their date, tasks of the current day their time
					if ( !noDue && ( !o.start.isAfter( today.minusDays( 1 ).withTime( 23, 59, 59, 999 ) ) || !o.start.isBefore( today.plusDays( 1 ).withTime( 0, 0, 0, 0 ) ) ) )
					{
						int flags = DateUtils.FORMAT_NO_YEAR;
						flags |= DateUtils.FORMAT_NUMERIC_DATE;
						// Task due values are formatted in UTC, so the stored fields display
						// unshifted by the device zone.
						flags |= DateUtils.FORMAT_UTC;

						time1 = DateUtils.formatDateTime( this.activity, o.start.getMillis(), flags );
					}
					else if ( !o.allDay && !noDue )
					{
						dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
						time1 = dateFormat.format( o.start.getMillis() ).replaceAll( "\\s", "" ).toLowerCase();
					}
				}
				// An empty string hides the view, as for an all-day task due today or a task with
				// no due date.
				if ( time1.isEmpty() )
					holder.startTimeView.setVisibility( View.GONE );
				else
				{
					holder.startTimeView.setVisibility( View.VISIBLE );
					holder.startTimeView.setText( time1 );
				}

				if ( time2.isEmpty() )
					holder.endTimeView.setVisibility( View.GONE );
				else
				{
					holder.endTimeView.setVisibility( View.VISIBLE );
					holder.endTimeView.setText( time2 );
				}

				// The origin picks the icon; only tintable origins get the item's color, and
				// others clear any filter left from a recycled row.
				holder.colorPatchView.setImageResource( CalendarsActivity.getOriginIcon( o.origin ) );
				if ( CalendarsActivity.isOriginTintable( o.origin ) )
					holder.colorPatchView.setColorFilter( o.color, PorterDuff.Mode.SRC_IN );
				else
					holder.colorPatchView.setColorFilter( null );
				// Recurring tasks and items with attachments each get a symbol prefix before the
				// title.
				String title = "";
				if ( o.getClass() == TaskEvent.class && ( ( TaskEvent ) o ).recurring )
					title += "\ud83d\udcc2 ";
				if ( o.hasAttachments )
					title += "\ud83d\udcce ";

				title += o.title;

				holder.titleView.setText( title );

				// For CalendarEvents only
				if ( o.getClass() == TaskEvent.class || ( ( CalendarEvent ) o ).description.isEmpty() )
					holder.addressFrameView.setVisibility( View.GONE );
				else
				{
					holder.addressFrameView.setVisibility( View.VISIBLE );
					holder.addressView.setText( ( ( CalendarEvent ) o ).description.replace( '\n', ' ' ) );
				}

				// Alarm icon
				if ( o.hasReminder )
				{
					holder.alarmIconView.setVisibility( View.VISIBLE );
					holder.alarmIconView.setColorFilter( CalActivity.secondaryTextColor );
				}
				else
					holder.alarmIconView.setVisibility( View.GONE );
				// Flagged items are struck through and shown at half opacity; the else branch
				// restores both because recycled views keep their old paint flags and alpha.
				if ( o.flagged )
				{
					holder.startTimeView.setPaintFlags( holder.startTimeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
					holder.endTimeView.setPaintFlags( holder.endTimeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
					holder.titleView.setPaintFlags( holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
					holder.addressView.setPaintFlags( holder.addressView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
					holder.colorPatchView.setAlpha( 0.5f );
					holder.startTimeView.setAlpha( 0.5f );
					holder.endTimeView.setAlpha( 0.5f );
					holder.titleView.setAlpha( 0.5f );
					holder.addressView.setAlpha( 0.5f );
					holder.alarmIconView.setAlpha( 0.5f );
					holder.checkBox.setAlpha( 0.5f );
				}
				else
				{
					holder.startTimeView.setPaintFlags( holder.startTimeView.getPaintFlags() & ( ~Paint.STRIKE_THRU_TEXT_FLAG ) );
					holder.endTimeView.setPaintFlags( holder.endTimeView.getPaintFlags() & ( ~Paint.STRIKE_THRU_TEXT_FLAG ) );
					holder.titleView.setPaintFlags( holder.titleView.getPaintFlags() & ( ~Paint.STRIKE_THRU_TEXT_FLAG ) );
					holder.addressView.setPaintFlags( holder.addressView.getPaintFlags() & ( ~Paint.STRIKE_THRU_TEXT_FLAG ) );
					holder.colorPatchView.setAlpha( 1.0f );
					holder.startTimeView.setAlpha( 1.0f );
					holder.endTimeView.setAlpha( 1.0f );
					holder.titleView.setAlpha( 1.0f );
					holder.addressView.setAlpha( 1.0f );
					holder.alarmIconView.setAlpha( 1.0f );
					holder.checkBox.setAlpha( 1.0f );
				}

				// Only tasks show the check box, and its checked state mirrors the flagged field.
				if ( o.getClass() == TaskEvent.class )
				{
					holder.checkBox.setVisibility( View.VISIBLE );

					holder.checkBox.setChecked( o.flagged );
					holder.checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged( CompoundButton buttonView, final boolean isChecked )
						{
							// The write is deferred 500 ms on a Handler of the calling thread's
							// looper and uses the item captured when this row was bound.
							new Handler().postDelayed( new Runnable()
							{
								@Override
								public void run()
								{
									completeTask( activity, o.id, isChecked, ( ( TaskEvent ) o ).recurring, o.start.getMillis() );
									listener.onChanged();
								}
							}, 500 );
						}
					} );
				}
				else
					holder.checkBox.setVisibility( View.GONE );

				// Both handlers read the event from the body view's tag rather than from o, so
				// they act on whatever item the row was last bound to.
				holder.bodyView.setOnClickListener( new DoubleTapClickListener()
				{
					@Override
					public void onSingleTap( View view )
					{
						final ViewHolder tag = ( ViewHolder ) view.getTag();
						if ( tag != null )
						{
							if ( tag.event.getClass() == TaskEvent.class )
							{
								try
								{
									// Tasks open through an implicit action; if no activity
									// handles it, the exception is swallowed and the tap does
									// nothing.
									Intent i = new Intent( "net.torbedex.tasks.TasksEditActivity" );
									i.putExtra( "id", tag.event.id );
									activity.startActivityForResult( i, 9 );
									activity.overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
								}
								catch ( ActivityNotFoundException ex )
								{
								}
							}
							else
							{
								// Events open the editor with their id and start time as "dfrom",
								// in mode 0.
								CalActivity.fab.hide();
								Intent i = new Intent( activity, EventEditActivity.class );
								i.putExtra( "id", tag.event.id );
								i.putExtra( "dfrom", tag.event.start.getMillis() );
								i.putExtra( "mode", 0 );
								activity.startActivityForResult( i, 3 );
								activity.overridePendingTransition( R.anim.slide_down, R.anim.fade_out );
							}
						}

					}

					@Override
					public void onDoubleTap( View view )
					{
						final ViewHolder tag = ( ViewHolder ) view.getTag();
						if ( tag != null )
						{
							if ( tag.event.getClass() == TaskEvent.class )
							{
								// The runnable below completes the task, so the box's own listener
								// must not complete it a second time.
								tag.checkBox.setOnCheckedChangeListener( null );
								// tag.event.flagged is left unchanged here, so the runnable below
								// computes the same target state that the box shows.
								tag.checkBox.setChecked( !tag.event.flagged );
								new Handler().postDelayed( new Runnable()
								{
									@Override
									public void run()
									{
										completeTask( activity, tag.event.id, !tag.event.flagged, ( ( TaskEvent ) tag.event ).recurring, tag.event.start.getMillis() );
										if ( listener != null )
											listener.onChanged();
									}
								}, 500 );
							}
							else
							{
								// Same as a single tap on an event except that the editor opens in
								// mode 7.
								CalActivity.fab.hide();
								Intent i = new Intent( activity, EventEditActivity.class );
								i.putExtra( "id", tag.event.id );
								i.putExtra( "dfrom", tag.event.start.getMillis() );
								i.putExtra( "mode", 7 );
								activity.startActivityForResult( i, 3 );
								activity.overridePendingTransition( R.anim.slide_down, R.anim.fade_out );
							}
						}
					}
				} );

				// Storing the holder on both views lets recycling reuse it and lets the tap
				// handlers find this row's event.
				holder.event = o;
				v.setTag( holder );
				holder.bodyView.setTag( holder );
			}

			return v;
		}
	}


	/**
	 * completeTask reads the cursor by the indices noted beside each entry; reordering or
	 * inserting entries shifts those reads.
	 */
	public static final String[] COLUMNS = new String[]{
			"_id",              //  0
			"list_id",          //  1
			"title",            //  2
			"notes",            //  3
			"status",           //  4
			"due",              //  5
			"timed",            //  6
			"completed",        //  7
			"parent",           //  8
			"position",         //  9
			"syncid",           // 10
			"priority",         // 11
			"rrule",            // 12
			"minutes",          // 13
			"method",           // 14
			"attachments",      // 15
			"sync_data9",       // 16 - completion reference
			"sync_data8",       // 17 - parent reference
			"syncid"            // 18
	};

	// Completes or reopens a task; a recurring original gets its next due date and a completed copy is inserted
	public static void completeTask( Context ctx, long taskId, boolean checked, boolean recurring, long dueParam )
	{
		// Only ticking a recurring task goes through the recurrence path; unticking, or any
		// non-recurring task, sets the status directly.
		if ( checked && recurring )
		{
			Cursor c = null;
			try
			{
				Uri.Builder uriBuilder = TaskQueries.TasksContract.tasksUri.buildUpon();
				ContentUris.appendId( uriBuilder, taskId );
				Uri uri = uriBuilder.build();

				// A null cursor or an empty result returns without writing anything.
				c = ctx.getContentResolver().query( uri, COLUMNS, null, null, null );
				if ( c == null ) return;

				ContentValues cv = new ContentValues();
				if ( !c.moveToNext() )
				{
					return;
				}

				// A null parent reference marks the series' original task; a row that has one is a
				// copy and is only marked completed below.
				if ( c.isNull( 17 ) ) // Parent
				{
					String rrule = c.getString( 12 );
					RecurrenceBuilder rb = new RecurrenceBuilder( rrule, null, null, null );

					// Keeps the local wall-clock fields and reinterprets them as UTC, so 14:30
					// local becomes 14:30 UTC, matching how due times are read in UTC.
					MutableDateTime now = new MutableDateTime();
					now.setZoneRetainFields( DateTimeZone.UTC );
					long nowMillis = now.getMillis();

					String reference = null;
					Time lastDue = new Time( Time.TIMEZONE_UTC );
					// Column 16 holds the reference due date that a non-frequency rule expands
					// from.
					if ( !c.isNull( 16 ) )
					{
						reference = c.getString( 16 );
					}

					// Only the first rule of the parsed recurrence is consulted.
					RecurrenceRule rule = rb.rules[0];
					long from;

					// In this branch the new reference point is derived from the current time
					// rather than from the stored reference.
					if ( rule.useFrequency == 1 ) // frequency based
					{
						DateTime dt = new DateTime( dueParam, DateTimeZone.UTC );

						// set when the reference time needs no due time applied afterwards
						boolean timeSet = false;
						switch ( rule.frequency )
						{
							case 2:
								// Truncates to whole seconds: a nowMillis of 1234567 gives
								// 1234000.
								dueParam = nowMillis - ( nowMillis % DateUtils.SECOND_IN_MILLIS );
								timeSet = true;
								break;
							case 3:
								// Keeps the current instant unchanged.
								dueParam = new DateTime( nowMillis, DateTimeZone.UTC ).getMillis();
								timeSet = true;
								break;
							case 4:
								// Today's date with the old due's hour and minute, seconds and
								// millis zeroed.
								dueParam = new DateTime( nowMillis, DateTimeZone.UTC )
										.withTime( dt.getHourOfDay(), dt.getMinuteOfHour(), 0, 0 ).getMillis();
								timeSet = true;
								break;
							case 5:
								// This walks back from today to the latest day whose weekday is in
								// rule.days, or, when the rule lists no weekdays, the old due date's
								// weekday.
								while ( true )
								{
									// With no weekdays in the rule, only the old due's weekday
									// matches.
									boolean found = rule.dayCount == 0 && now.getDayOfWeek() == dt.getDayOfWeek();
									for ( int i = 0; i < rule.dayCount; i++ )
									{
										if ( now.getDayOfWeek() == RecurrenceRule.toDayOfWeek( rule.days[i] ) )
										{
											found = true;
											break;
										}
									}
									if ( found )
									{
										now.setTime( dt.getHourOfDay(), dt.getMinuteOfHour(), 0, 0 );
										dueParam = now.getMillis();
										break;
									}
									else
										now.addDays( -1 );
								}
								timeSet = true;
								break;
							case 6:
							{
								// A positive ordinal counts matching weekdays from the 1st. With
								// ordinal 2, the second matching weekday of the current month is
								// chosen. An ordinal that no weekday of the month reaches stops at
								// the 1st of the next month.
								if ( rule.dayCount > 0 )
								{
									int dayOfWeek = RecurrenceRule.toDayOfWeek( rule.days[0] );
									int ordinal = rule.ordinals[0];

									now.setDayOfMonth( 1 );
									int currentMonth = now.getMonthOfYear();
									while ( true )
									{
										// Each matching weekday decrements the ordinal; an ordinal
										// of zero or below never reaches zero, so the walk ends at
										// the 1st of the next month.
										if ( now.getDayOfWeek() != dayOfWeek || --ordinal != 0 )
										{
											now.addDays( 1 );
											if ( now.getMonthOfYear() == currentMonth )
												continue;
										}
										break;
									}
								}
								else if ( rule.monthDayCount > 0 )
								{
									int monthDay = rule.monthDays[0];

									// A month day of -1 selects the last day of the current month.
									if ( monthDay == -1 )
									{
										LocalDate ld = new LocalDate( now, DateTimeZone.UTC );
										// Get the maximum day of the month!
										now.setDayOfMonth( ld.dayOfMonth().withMaximumValue().getDayOfMonth() );
									}
									else
									{
										boolean found = false;

										while ( !found )
										{
											try
											{
												// A day the month lacks throws: from 10 April, day
												// 31 fails, the month advances to 10 May, and 31 May
												// is set.
												now.setDayOfMonth( monthDay );
												found = true;
											}
											catch ( IllegalArgumentException ex )
											{
												now.addMonths( 1 );
											}
										}
									}
								}
								else // no month day given, use the due date's day
								{
									boolean found = false;

									while ( !found )
									{
										try
										{
											now.setDayOfMonth( dt.getDayOfMonth() );
											found = true;
										}
										catch ( IllegalArgumentException ex )
										{
											now.addMonths( 1 );
										}
									}
								}
							}
							break;
							// Leaves the date as it is; the old due's time is applied below.
							case 7:
								break;
							// Other frequencies keep the due value passed in.
							default:
								timeSet = true;
								break;
						}

						// Cases 6 and 7 reach here: the chosen date gets the old due's hour and
						// minute.
						if ( !timeSet )
						{
							now.setTime( dt.getHourOfDay(), dt.getMinuteOfHour(), 0, 0 );
							dueParam = now.getMillis();
						}
						lastDue.set( dueParam );
						from = dueParam;
					}
					else
					{
						// Expansion starts at the later of now and the due date, so an overdue
						// task skips occurrences already past.
						if ( nowMillis < dueParam )
							from = dueParam;
						else
							from = nowMillis;

						// On the first completion the current due becomes the reference and is
						// also written to the original row.
						if ( reference == null || reference.isEmpty() )
						{
							cv.put( "sync_data9", dueParam );
							reference = String.valueOf( dueParam );
							lastDue.set( dueParam );
						}
						else
							lastDue.set( Long.valueOf( reference ) );
					}

					try
					{
						RecurrenceCalculator calc = new RecurrenceCalculator();
						long msUntil = 2145913200000L;
						// Adding 1 to from excludes an occurrence exactly at from; msUntil is a
						// fixed upper bound for the expansion.
						long[] dates = calc.expand( lastDue, rb, from + 1, msUntil );

						boolean found = false;
						if ( dates.length > 0 )
						{
							for ( int i = 0; i < dates.length; i++ )
							{
								// Takes the first date past both limits: with due 1000, from 5000
								// and dates 3000 and 6000, the new due is 6000.
								if ( dates[i] > dueParam && dates[i] > from )
								{
									found = true;

									cv.put( "due", dates[i] );
									cv.put( "status", 0 );

									// now create the completed copy of this occurrence
									ContentValues newTask = new ContentValues();
									// The completed copy is placed after the last top-level task
									// of the same list.
									String[] parts = getLastSiblingPosition( ctx, c.getLong( 1 ) );
									newTask.put( "position", parts[0] );
									newTask.put( "sync_data0", parts[1] );
									newTask.put( "sync_data1", parts[2] );
									newTask.put( "sync_data8", c.getString( 18 ) ); // Parent reference
									newTask.put( "sync_data9", reference );
									newTask.put( "list_id", c.getLong( 1 ) );
									newTask.put( "title", c.getString( 2 ) );
									newTask.put( "notes", c.getString( 3 ) );
									// The copy keeps the old due while the original moves to the
									// new date.
									newTask.put( "due", c.getLong( 5 ) );
									newTask.put( "timed", c.getInt( 6 ) );
									newTask.put( "priority", c.getInt( 11 ) );
									newTask.put( "rrule", c.getString( 12 ) );
									newTask.put( "minutes", c.getLong( 13 ) );
									newTask.put( "method", c.getInt( 14 ) );
									newTask.put( "attachments", c.getString( 15 ) );

									newTask.put( "status", 1 ); // Set completed immediately
									newTask.put( "completed", nowMillis );

									ctx.getContentResolver().insert( uri, newTask );
									break;
								}
							}
						}

						// When no later occurrence exists, the original itself is marked
						// completed.
						if ( !found )
						{
							cv.put( "status", 1 );
							cv.put( "completed", nowMillis );
						}

						// The original row is written after any copy has been inserted.
						ctx.getContentResolver().update( uri, cv, null, null );
						return;
					}
					catch ( RecurrenceException re )
					{
						// If expansion fails, the error is logged and the original row is not
						// updated.
						String errorMessage = re.getMessage();
						if ( errorMessage != null )
						{
							Log.e( "AgendaDayListAdapter", errorMessage );
						}
						return;
					}
				}
				else
					c.close();

				// Reached only for a copy row; it is completed like a non-recurring task.
				setTaskCompleted( ctx, taskId, checked );
			}
			finally
			{
				if ( c != null ) c.close();
			}
		}
		else
		{
			setTaskCompleted( ctx, taskId, checked );
		}
	}

	/**
	 * Sets status to 1 with a completion time, or to 0 with a null completion time.
	 */
	static void setTaskCompleted( Context ctx, long _id, boolean isCompleted )
	{
		DateTime date = new DateTime();
		// Local wall-clock fields reinterpreted as UTC, as in completeTask.
		date = date.withZoneRetainFields( DateTimeZone.UTC );

		final ContentValues values = new ContentValues();
		if ( isCompleted )
			values.put( "completed", date.getMillis() );
		else
			values.putNull( "completed" );
		values.put( "status", isCompleted ? 1 : 0 );

		Uri.Builder uriBuilder = TaskQueries.TasksContract.tasksUri.buildUpon();
		ContentUris.appendId( uriBuilder, _id );

		try
		{
			// An IllegalArgumentException from the provider is ignored, leaving the row unchanged
			// without notice.
			ctx.getContentResolver().update( uriBuilder.build(), values, null, null );
		}
		catch ( IllegalArgumentException ex )
		{
		}
	}

	/**
	 * Returns a position one step past the last top-level task of a list, plus that task's syncid
	 * and row id.
	 */
	public static String[] getLastSiblingPosition( Context ctx, long listId )
	{
		final String[] PROJ = new String[]
				{
						"_id",      // 0
						"position", // 1
						"syncid"    // 2
				};

		// Top-level means a null parent; rows are ordered by position so the last row holds the
		// highest.
		String sel = "parent ISNULL AND list_id=" + listId;
		Cursor c = ctx.getContentResolver().query( TaskQueries.InstancesContract.instancesUri, PROJ, sel, null, "position ASC" );

		String pos = null;
		String ref = null;
		String refId = null;

		if ( c != null && c.moveToLast() )
		{
			pos = c.getString( 1 );
			// The highest position is incremented as a numeric string to sort right after it.
			pos = ColorUtils.incrementNumericString( pos );
			ref = c.getString( 2 );
			refId = String.valueOf( c.getLong( 0 ) );
			c.close();
		}
		else
		{
			if ( c != null )
				c.close();
			// With no tasks in the list a fixed starting position is used, and the reference and
			// id stay null.
			pos = "00000000001000000000";
		}

		return new String[]{pos, ref, refId};
	}

	/**
	 * Callback used after a row completes or reopens a task.
	 */
	public interface OnChangeListener
	{
		void onChanged();
	}

	/**
	 * Replaces any previous listener; the double-tap path checks for null before calling it.
	 */
	public void setListener( OnChangeListener listener )
	{
		this.listener = listener;
	}
}
