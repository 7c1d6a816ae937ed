/*
 * Draws one month of the calendar as a grid of day circles and lets the user pick a day,
 * long-press to create an event, or tap to list that day's events. loadMonth computes the month's
 * Julian-day bounds and its leading blank cells, then refresh restarts a CursorLoader over the
 * device calendar's instances. onLoadFinished keeps the cursor, rebuilds the per-cell arrays in
 * fillCells and invalidates MonthView. MonthView.onDraw reads the cursor again on every draw to
 * paint time arcs and all-day fills, then the day labels. The fragment and its inner view share
 * the cell arrays, the bounds and the cursor; cells are indexed [column][row], and a linear cell
 * number is row * 7 + column.
 */
package net.torbedex.cal;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

import net.torbedex.cal.SpecialViews.RippleHelper;
import net.torbedex.cal.Utils.ColorUtils;


public class FragmentMonth extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Loader id; onCreateLoader and onLoadFinished only act on this id.
	 */
	private static final int LOADER_EVENTS = 1;
	
	/**
	 * Weekday of the first of the month in the numbering of ColorUtils.toCalendarDayOfWeek,
	 * cycling 1 to 7 in fillCells.
	 */
	private int firstWeekday;
	private long today;
	private long firstDay;		// First day of the month, as Julian day
	private long lastDay;		// Last day of the month, as Julian day
	private long selectedDay;	// Selected day, as Julian day
	private int leadingDays;	// Number of leading empty days
	/**
	 * Per-cell state, indexed [column][row]. cellFlags bits: 0x02 today, 0x04 selected, 0x08
	 * weekday enabled, 0x10 filled by an all-day event, 0x20 empty cell outside the month.
	 */
	final private String[][] cellLabels = new String[7][6];
	final private int [][]cellFlags  = new int [7][6];
	final private int [][]cellColors = new int [7][6];
	final private boolean cellHasEvent[][] = new boolean[7][6];
	/**
	 * Loader-owned cursor; onLoaderReset clears it and onDestroy closes it.
	 */
	private Cursor cursor = null;
	/**
	 * firstDay of the last month sent to the loader, or 0 to force the next refresh to query
	 * again.
	 */
	private long lastQueriedDay = 0;
	/**
	 * True between onSaveInstanceState and onResume; the day dialog is not shown while it is set.
	 */
	private boolean active = false;
	private OnCompleteListener callback;
	/**
	 * Linear index of the month's last day cell, or -1 until fillCells has run; onDraw draws
	 * nothing while it is -1.
	 */
	private int lastCell = -1;
	private final Lock lock = new ReentrantLock();
	
	// Lifecycle
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		active = true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		active = false;
	}
	
	public void setCallback(OnCompleteListener cB)
	{
		callback = cB;
	}
	
	/**
	 * Sets up the grid for the month containing timestamp, which is read in UTC, and reloads
	 * events once permissions have been requested.
	 */
	public void loadMonth(long timestamp)
	{
		// Joda-Time on Android needs its time zone data initialised before the DateTime calls
		// below.
		net.danlew.android.joda.JodaTimeAndroid.init(getContext());
		
		// Compute month boundaries
		selectedDay = DateTimeUtils.toJulianDayNumber(CalActivity.currentDate.getMillis());
		DateTime month = new DateTime(timestamp, DateTimeZone.UTC);
		final MutableDateTime date = new MutableDateTime(month.getMillis(), DateTimeZone.UTC);
		date.setDayOfMonth(1);
		date.setTime(0, 0, 0, 0);
		firstWeekday = ColorUtils.toCalendarDayOfWeek(date.getDayOfWeek());
		firstDay = DateTimeUtils.toJulianDayNumber(date.getMillis());
		// Start of the next month minus one millisecond falls on the last day, so lastDay is that
		// day's Julian number.
		lastDay = DateTimeUtils.toJulianDayNumber(new DateTime(date).plusMonths(1).minusMillis(1).getMillis());
		
		// Locate leading days
		leadingDays = 0;
		// Walks back from the first of the month to the configured week start, counting blank
		// leading cells. Example: the first is a Wednesday and weeks start on Sunday, so three
		// steps back give leadingDays = 3.
		while (ColorUtils.toCalendarDayOfWeek(date.getDayOfWeek()) != CalActivity.firstDayOfWeek)
		{
			date.addDays(-1);
			++leadingDays;
		}
		
		// Keeps the local date fields but reinterprets them in UTC, so today is numbered the same
		// way as the UTC-based firstDay.
		today = DateTimeUtils.toJulianDayNumber(new DateTime().withZoneRetainFields(DateTimeZone.UTC).getMillis());
		// Resetting this makes refresh query again even when the month is unchanged.
		lastQueriedDay = 0;
		
		if (CalActivity.permissionsRequested)
			refresh();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		MonthView v = new MonthView(getActivity());
		if (Build.VERSION.SDK_INT <= 17)
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		return v;
	}
	
	/**
	 * Rebuilds labels and flags for all 42 cells from firstDay, lastDay, leadingDays, today and
	 * selectedDay; this also clears the 0x10 all-day bits set during drawing.
	 */
	void fillCells()
	{
		// Example: a 31-day month with 3 leading days gives lastCell = 30 + 3 = 33.
		lastCell = (int)(lastDay - firstDay) + leadingDays;
		
		long day = firstDay;
		int displayDay = 1;
		int weekday = firstWeekday;

		for (int row = 0; row < 6; ++row)
		{
			for (int col = 0; col < 7; ++col)
			{
				cellHasEvent[col][row] = false;

				// A cell is a day only after the leading blanks of row 0 and until lastDay is used
				// up; other cells get the 0x20 blank flag and keep their old label.
				if (day <= lastDay && (row != 0 || col >= leadingDays))
				{
					cellLabels[col][row] = String.format("%d", displayDay);
					
					// Today takes precedence, so a selected cell that is also today only gets
					// 0x02.
					if (day == today)
						cellFlags[col][row] = 0x02;
					else if (day == selectedDay)
						cellFlags[col][row] = 0x04;
					else
						cellFlags[col][row] = 0;
					
					if (CalActivity.dayEnabled[weekday])
						cellFlags[col][row] |= 0x08;

					++displayDay;
					++day;
					// Weekday wraps from 7 back to 1 and indexes CalActivity.dayEnabled.
					weekday = weekday == 7 ? 1 : weekday + 1;
				}
				else
				{
					cellFlags[col][row] = 0x20;
				}
			}
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
	{
		Loader<Cursor> retLoader = null;
		
		switch (i)
		{
			case LOADER_EVENTS:
			{
				// Instances by day takes the Julian start and end day as path segments, so all
				// instances touching the month are returned.
				final Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
				ContentUris.appendId(builder, firstDay);
				ContentUris.appendId(builder, lastDay);
				
				// Create new CursorLoader
				Uri uri = builder.build();
				// Only visible and synced calendars are included, ordered by start time; onDraw
				// and onSingleTapUp read the result by column position.
				retLoader = new CursorLoader(getActivity(), uri, CalActivity.eventProjection,
						"(" + CalendarContract.Instances.VISIBLE + "=1 AND " + CalendarContract.Instances.SYNC_EVENTS + "=1)",
						null, CalendarContract.Instances.BEGIN + " ASC");
				
				break;
			}
		}
		
		return retLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> ldr, Cursor cur)
	{
		switch (ldr.getId())
		{
			case LOADER_EVENTS:
			{
				// Cells are rebuilt before the view is invalidated, because onDraw reads the cell
				// arrays.
				cursor = cur;
				fillCells();
				View v = getView();
				if (v != null)
					v.postInvalidate();
				// Cleared so the next refresh queries again even for the same month.
				lastQueriedDay = 0;
				break;
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> ldr)
	{
		cursor = null;
	}
	
	// Reloads the events, or clears the grid if they cannot be queried
	void refresh()
	{
		// Querying needs bounds from loadMonth (firstDay != 0), a lastDay within
		// CalActivity.maxJulianDay and calendar permission; otherwise the grid is shown without
		// events.
		if (firstDay != 0 && lastDay <= CalActivity.maxJulianDay && ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
		{
			// Skips a second query for a month already requested since the last reset.
			if (lastQueriedDay != firstDay)
			{
				lastQueriedDay = firstDay;
				
				try
				{
					// If restartLoader throws IllegalStateException, nothing is loaded and
					// lastQueriedDay stays at firstDay until loadMonth or onLoadFinished resets
					// it.
					getLoaderManager().restartLoader(LOADER_EVENTS, null, this);
				}
				catch (IllegalStateException ignored)
				{
				}
			}
		}
		else
		{
			cursor = null;
			if (firstDay != 0)
				fillCells();
			
			View v = getView();
			if (v != null)
				v.postInvalidate();
		}
	}
	
	// The month grid view
	public class MonthView extends View
	{
		public MonthView(Context c)
		{
			super(c);
			
			setHapticFeedbackEnabled(CalActivity.hapticFeedbackEnabled);
			setupRipple();
			
			gestureDetector = new GestureDetectorCompat(FragmentMonth.this.getActivity(), new DayGestureListener());
			setBackgroundColor(CalActivity.backgroundColor);
		}
		
		// Helpers
		private final Paint paint = new Paint();
		private final RectF rect = new RectF();
		private final Rect textBounds = new Rect();
		private float rowHeight = 0, columnWidth = 0, padding;
		private float viewHeight, viewWidth;
		private int visibleRows;
		private final GestureDetectorCompat gestureDetector;
		private RippleHelper ripple;
		
		/**
		 * Recomputes cell sizes from the current view size and returns true when the view has no
		 * width yet, which onDraw treats as not ready.
		 */
		private boolean updateLayout()
		{
			viewWidth = getWidth();
			viewHeight = getHeight();
			
			if (viewWidth == 0)
				return true;
			
			// Five rows are enough when the last day index is below 35; for example, 31 days with
			// 5 leading blanks gives lastCell 35 and needs six.
			if (lastCell < 35)
				visibleRows = 5;
			else
				visibleRows = 6;
			
			padding = (int)(CalActivity.density * 6);
			
			viewHeight -= padding * 2;
			viewWidth -= padding * 2;
			// Row height always divides by six, even when only five rows of labels are drawn.
			rowHeight = viewHeight / 6;
			columnWidth = viewWidth / 7;
			
			return false;
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			// Ignore until the grid is ready
			if (lastCell == -1 || updateLayout())
				return;
			float xOffset = 0, yOffset = 0, circle, radius, smallCircle, largeCircle, distMax, stroke;
			
			// The day circle uses the smaller cell side, and the leftover space in the other
			// direction is split evenly to center it.
			if (rowHeight > columnWidth)
			{
				circle = columnWidth;
				yOffset = (rowHeight - circle) / 2f;
			}
			else
			{
				circle = rowHeight;
				xOffset = (columnWidth - circle) / 2f;
			}
			canvas.translate(padding, padding);
			ripple.setCellWidth(columnWidth);
			ripple.setCellHeight(rowHeight);
			ripple.setRadius((int) (circle / 1.8f));
			radius = circle / 3.0f;
			smallCircle = radius * 0.9f;
			largeCircle = radius * 1.2f;
			
			stroke = CalActivity.density * 1.0f;
			distMax = CalActivity.density * 2.0f;
			
			if (Build.VERSION.SDK_INT >= 21)
				paint.setElegantTextHeight(true);
			
			paint.setAlpha(255);
			paint.setStrokeWidth(distMax);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setFakeBoldText(true);
			
			// Render events
			try
			{
				if (cursor != null && !cursor.isClosed() && cursor.moveToFirst())
				{
					do
					{
						// Ignore if declined or hidden
						if ((CalActivity.showEventColors && cursor.getInt(7) == 1)
							|| cursor.getInt(13) == Attendees.ATTENDEE_STATUS_DECLINED)
							continue;
						
						boolean allDay = cursor.getInt(6) == 1;
						
						if (!allDay || CalActivity.showAllDayEvents)
						{
							final long startDay = cursor.getLong(16);
							final long endDay = cursor.getLong(17);
							
							// Columns 16 and 17 are used as the event's start and end Julian days;
							// they are turned into cell numbers and clamped to the month's first
							// and last day cells.
							long startCell = startDay - firstDay + leadingDays;
							if (startCell < leadingDays)
								startCell = leadingDays;
							long endCell = endDay - firstDay + leadingDays;
							if (endCell > lastCell)
								endCell = lastCell;
							
							int color = EventRecord.resolveColor(cursor);
							
							if (allDay)
							{
								// All-day events fill each covered cell; the first event drawn in
								// a cell keeps its color because the 0x10 bit is then already set.
								while (startCell <= endCell)
								{
									final int r = (int) startCell / 7;
									final int c = (int) startCell - (r * 7);
									
									if ((cellFlags[c][r] & 0x10) == 0)
									{
										cellFlags[c][r] |= 0x10;
										cellColors[c][r] = color;
									}
									
									++startCell;
								}
							}
							else
							{
								long timeStart = cursor.getLong(9);
								// Adding the zone offset moves the UTC millis to local wall time,
								// so the remainder of a day length below gives the local time of
								// day.
								timeStart += CalActivity.timeZone.getOffset(timeStart);
								long timeEnd = cursor.getLong(10);
								timeEnd += CalActivity.timeZone.getOffset(timeEnd);
								// Only the event's own first day starts at its start time; a
								// day clamped into this month starts at midnight.
								boolean first = startCell == startDay - firstDay + leadingDays;
								
								// The last cell is taken from the local end time rather than
								// column 17, and cells outside the month are skipped inside the
								// loop.
								final long lastEventDay = DateTimeUtils.toJulianDayNumber(timeEnd) - firstDay + leadingDays;
								
								for (long cell = startCell; cell <= lastEventDay; ++cell)
								{
									if (cell < leadingDays || cell > lastCell)
										continue;
									final int r = (int) cell / 7;
									final int c = (int) cell - (r * 7);
									// Time of day as a fraction from 0 to 1; for example, 09:00
									// gives 0.375 and 15:00 gives 0.625.
									final float startTime = (timeStart % 86400000L) / 86400000f;
									final float endTime = (timeEnd % 86400000L) / 86400000f;
									float start;
									float end;
									
									// Calculate arc
									if (first)
									{
										start = startTime;
										end = endTime;
										first = false;
										// A first day that continues into later days runs to the
										// end of its circle; an event ending exactly at midnight
										// has end 0, which is also pushed to 1.
										if (lastEventDay > startCell || (end == 0 && start > 0))
											end = 1;
									}
									else
									{
										start = 0;
										end = cell < lastEventDay ? 1 : endTime;
									}
									
									// Very short events still get an arc of one hundredth of a
									// day, about 14 minutes.
									if (end - start < 0.01f)
										end = start + 0.01f;
									
									boolean fullCircle = false;
									
									// Map the day fraction to degrees, limited to a 12 hour dial if one is set
									if (CalActivity.dayStartFraction == 1)
									{
										end *= 360;
										start *= 360;
									}
									else if (start >= CalActivity.dayStartFraction + 0.5f || end <= CalActivity.dayStartFraction)
										fullCircle = true;
									else
									{
										if (start < CalActivity.dayStartFraction)
											start = CalActivity.dayStartFraction;
										if (end > CalActivity.dayStartFraction + 0.5)
											end = CalActivity.dayStartFraction + 0.5f;
										
										start *= 720;
										end *= 720;
										if (start == end)
											fullCircle = true;
									}
									
									if (!fullCircle)
									{
										final float cX = xOffset + (c * columnWidth) + stroke;
										final float cY = yOffset + (r * rowHeight) + stroke;
										
										// Canvas angles start at three o'clock, so 90 degrees are
										// subtracted to start at twelve; 135 degrees becomes 45,
										// swept through 90.
										float startAngle = start - 90;
										if (startAngle < 0)
											startAngle += 360;
										
										paint.setColor(color);
										
										if (Build.VERSION.SDK_INT >= 21)
											canvas.drawArc(cX, cY, cX + circle - stroke, cY + circle - stroke, startAngle, end - start, true, paint);
										else
										{
											rect.set(cX, cY, cX + circle - stroke, cY + circle - stroke);
											canvas.drawArc(rect, startAngle, end - start, true, paint);
										}
									}
									
									cellHasEvent[c][r] = true;
								}
							}
						}
					}
					while (cursor != null && !cursor.isClosed() && cursor.moveToNext());
				}
			}
			catch (IllegalStateException e)
			{
				// A cursor closed during drawing throws IllegalStateException; it is logged and
				// the rest of the grid is still drawn.
				Crashlytics.logException(e);
			}
			
			// Cell indicators
			float dCX, dCY, dCOffs;
			
			for (int r = 0; r < 6; ++r)
			{
				for (int c = 0; c < 7; ++c)
				{
					if (cellHasEvent[c][r])
					{
						final float cX = xOffset + (c * columnWidth) + stroke;
						final float cY = yOffset + (r * rowHeight) + stroke;
						
						// The indicator points at the dial's starting hour: straight up for the
						// 24-hour dial, and downward when dayStartFraction is 0.25, since pi times
						// 0.25 times 4 is pi.
						final double angle = Math.PI * ((CalActivity.dayStartFraction == 1 ? 0.0 : CalActivity.dayStartFraction) * 4.0);
						dCX = cX + circle / 2f;
						dCY = cY + circle / 2f;
						dCOffs = circle / 2f - stroke;
						final float dCXe, dCYe;
						
						dCXe = dCX + (float) (Math.sin(angle) * dCOffs);
						dCYe = dCY - (float) (Math.cos(angle) * dCOffs);
						paint.setColor(CalActivity.accentColor);
						canvas.drawLine(dCX, dCY, dCXe, dCYe, paint);
					}
				}
			}
			
			// Labels are centered in each full cell, unlike the arcs, which use the offset square
			// circle.
			dCOffs = rowHeight / 2f;
			
			for (int r = 0; r < visibleRows; ++r)
			{
				dCX = columnWidth / 2f;
				
				for (int c = 0; c < 7; ++c)
				{
					if ((cellFlags[c][r] & 0x20) != 0)
					{
						dCX += columnWidth;
						continue;
					}
					
					// All-day cells draw a larger colored disc first and a smaller inner disc on
					// top, leaving a colored ring.
					if ((cellFlags[c][r] & 0x10) != 0)
					{
						paint.setColor(cellColors[c][r]);
						canvas.drawCircle(dCX, dCOffs, largeCircle, paint);
					}
					
					if ((cellFlags[c][r] & 0x02) != 0)
					{
						paint.setColor(CalActivity.eventColor);
					}
					else if ((cellFlags[c][r] & 0x04) != 0)
					{
						paint.setColor(CalActivity.eventColorFaded);
					}
					else
						paint.setColor(CalActivity.primaryTextInverseColor);
					
					if ((cellFlags[c][r] & 0x10) != 0)
						canvas.drawCircle(dCX, dCOffs, smallCircle, paint);
					else
					{
						// Cells without an all-day fill get an outlined disc; the paint is set
						// back to FILL because the paint is shared by every draw step.
						canvas.drawCircle(dCX, dCOffs, radius, paint);
						paint.setColor(CalActivity.disabledTextColor);
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(0);
						canvas.drawCircle(dCX, dCOffs, radius, paint);
						paint.setStyle(Paint.Style.FILL);
					}
					
					// Text on today or the selected day is white or near-black, depending on how
					// dark the fill is.
					if ((cellFlags[c][r] & 0x02) != 0)
						paint.setColor(ColorUtils.isDarkColor(CalActivity.eventColor) ? Color.WHITE : 0xFF202020);
					else if ((cellFlags[c][r] & 0x04) != 0)
						paint.setColor(ColorUtils.isDarkColor(CalActivity.eventColorFaded) ? Color.WHITE : 0xFF202020);
					else if ((cellFlags[c][r] & 0x08) != 0)
						paint.setColor(CalActivity.highlightColor);
					else
						paint.setColor(CalActivity.secondaryTextColor);
					
					paint.setTextSize(radius);
					drawCenteredText(canvas, paint, cellLabels[c][r], dCX, dCOffs);
					dCX += columnWidth;
				}
				
				dCOffs += rowHeight;
			}
			ripple.draw(canvas);
		}
		
		/**
		 * Uses the measured glyph bounds so the text's visual center, not its baseline, sits at
		 * cx, cy.
		 */
		public void drawCenteredText(Canvas canvas, Paint paint, String t, float cx, float cy)
		{
			paint.getTextBounds(t, 0, t.length(), textBounds);
			canvas.drawText(t, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			final int action = event.getAction();
			
			// Make sure pending ripples are cleared
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				ripple.cancel();
			
			// Every event goes to the gesture detector, which drives selection, long press and tap
			// below.
			return gestureDetector.onTouchEvent(event);
		}
		
		// Set up ripple helper
		private void setupRipple()
		{
			ripple = new RippleHelper(this);
			ripple.setEnabled(true);
			ripple.setColor(0xFF888888);
			ripple.setDuration(100);
		}
		
		class DayGestureListener extends GestureDetector.SimpleOnGestureListener
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Converts touch coordinates to a cell number; the int cast truncates toward zero,
				// so points slightly inside the padding map to the first column or row.
				final int c = (int) ((e.getX() - padding) / columnWidth);
				final int r = (int) ((e.getY() - padding) / rowHeight);
				
				final int cell = (r * 7) + c;
				
				// Handle selection on down
				if (cell >= leadingDays && cell <= lastCell)
				{
					final long selDay = selectedDay;
					// The cell number becomes a Julian day; for example, with 3 leading days, cell
					// 5 is firstDay + 2, the third of the month.
					selectedDay = firstDay - leadingDays + cell;
					if (selectedDay != selDay)
					{
						fillCells();
						MonthView.this.invalidate();
					}
					
					// Stores the selection in the activity-wide current date, at midnight, before
					// other views are told through the bus.
					CalActivity.currentDate.setMillis(DateTimeUtils.fromJulianDay(selectedDay));
					CalActivity.currentDate.setTime(0, 0, 0, 0);
					
					// Trigger bus event
					EventBus.getBus().post(new ViewChangeEvent(5));
					
					// Handle animation
					ripple.start(e);
					
					performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
					
					// Notify the callback in tablet layout
					if (CalActivity.useTabletLayout)
						callback.onDone();
				}
				
				return true;
			}
			
			@Override
			public void onLongPress(MotionEvent e)
			{
				final int c = (int) ((e.getX() - padding) / columnWidth);
				final int r = (int) ((e.getY() - padding) / rowHeight);
				
				final int cell = (r * 7) + c;
				
				if (cell >= leadingDays && cell <= lastCell)
				{
					ripple.cancel();
					performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
					
					if (CalActivity.primaryCalendarId == -1)
						Toast.makeText(getActivity(), R.string.evetedit_noinsert, Toast.LENGTH_LONG).show();
					else
					{
						// Create a new event at noon of the pressed day
						DateTime dt = new DateTime(DateTimeUtils.fromJulianDay(firstDay - leadingDays + cell), DateTimeZone.UTC).withTime(12, 0, 0, 0);
						final Intent intent = new Intent(getActivity(), EventEditActivity.class);
						intent.putExtra("id", -1L);
						intent.putExtra("dfrom", dt.getMillis());
						intent.putExtra("mode", 1);
						
						getActivity().startActivityForResult(intent, 3);
						getActivity().overridePendingTransition(R.anim.slide_down, R.anim.fade_out);
					}
				}
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				final int c = (int) ((e.getX() - padding) / columnWidth);
				final int r = (int) ((e.getY() - padding) / rowHeight);
				
				final int cell = (r * 7) + c;
				
				if (cell >= leadingDays && cell <= lastCell)
				{
					ripple.start(e);
					
					// The day list is only built on phones; in tablet layout selection is handled
					// through the callback in onDown.
					if (!CalActivity.useTabletLayout)
					{
						long day = firstDay - leadingDays + cell;
						
						// Create dialog with events occurring on the given day
						if (cursor != null)
						{
							final ArrayList<DayEntry> dayEvents = new ArrayList<>();
							if (cursor.moveToFirst())
							{
								do
								{
									long dayEventStart = cursor.getLong(16);
									long dayEventEnd = cursor.getLong(17);
									
									// Events whose day range, from columns 16 and 17, does not
									// include the tapped day are skipped.
									if (day < dayEventStart || day > dayEventEnd)
										continue;
									
									boolean allDay = cursor.getInt(6) == 1;
									int color = EventRecord.resolveColor(cursor);
									
									String ts = "";
									
									if (!allDay)
									{
										long timeStart = cursor.getLong(9);
										long timeEnd = cursor.getLong(10);
										
										DateFormat tF = android.text.format.DateFormat.getTimeFormat(getActivity());
										tF.setTimeZone(CalActivity.timeZone);
										
										// Make sure to note that the event is continuing
										if (dayEventStart < day)
											ts = "\u21d2  ";
										else
											ts = tF.format(timeStart) + "-";
										
										ts += tF.format(timeEnd);
										
										// Whitespace is removed and the text lowercased for a
										// compact range, and a suffix such as (+2) counts the days
										// still to come.
										ts = ts.replaceAll("\\s", "").toLowerCase();
										if (dayEventEnd > day)
											ts += String.format(" (+%d)", (int) (dayEventEnd - day));
									}
									
									// Column 14 equal to 1 appends a symbol after the time text.
									if (cursor.getInt(14) == 1)
										ts += " \u23f0";
									
									// Strings
									String title = cursor.getString(2);
									SpannableStringBuilder str;
									if (title == null || title.isEmpty())
										title = getString(R.string.no_title);
									if (ts.length() > 0)
									{
										str = new SpannableStringBuilder(ts + " " + title);
										// Only the time prefix is bold; declined events are struck
										// through in full.
										str.setSpan(new StyleSpan(Typeface.BOLD), 0, ts.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									else
										str = new SpannableStringBuilder(title);
									if (cursor.getInt(13) == Attendees.ATTENDEE_STATUS_DECLINED)
										str.setSpan(new StrikethroughSpan(), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									
									int fgColor = ColorUtils.isDarkColor(color) ? Color.WHITE : 0xFF202020;
									
									dayEvents.add(new DayEntry(cursor.getLong(0), cursor.getLong(9), str, color, fgColor));
								}
								while (cursor.moveToNext());
							}
							
							// If events are to be shown, show a dialog
							if (dayEvents.size() > 0 && !active)
							{
								DateTime dt = new DateTime(DateTimeUtils.fromJulianDay(day), DateTimeZone.UTC);
								String weekday = dt.dayOfWeek().getAsText();
								String date = DateUtils.formatDateTime(getContext(), dt.getMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_UTC);
								
								DayEventsDialogFragment dF = new DayEventsDialogFragment();
								// The dialog gets the view size and the tapped cell's center, in
								// view coordinates without the padding.
								dF.setContent(getWidth(), getHeight(),
										(int) (columnWidth / 2f + (columnWidth * c)),
										(int) (rowHeight / 2f + (rowHeight * r)),
										weekday, date, dayEvents);
								
								dF.setStyle(1, R.style.AppDlgTheme);
								dF.show((getActivity().getSupportFragmentManager()), "daydlg");
							}
						}
					}
					
					return true;
				}

				return false;
			}
		}
	}
	
	// Lifecycle
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Look up a day dialog that is still attached
		try
		{
			// A day dialog still attached is dismissed when the fragment pauses;
			// IllegalStateException from the fragment manager is ignored.
			DayEventsDialogFragment dF = (DayEventsDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("daydlg");
			if (dF != null)
				dF.dismiss();
		}
		catch (IllegalStateException ignored)
		{
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The cursor is closed here when the fragment is destroyed.
		if (cursor != null)
			cursor.close();
	}
	
}
