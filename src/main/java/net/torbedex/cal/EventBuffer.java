/*
 * Keeps an in-memory window of calendar instances around one row of a cursor and maps cursor
 * positions onto it. setCursor must come first and resets all window state; ensureLoaded then
 * either moves the current index inside the buffer or refills it through loadWindow, which queries
 * instances by day range and adds one entry per day of multi-day events, kept ordered by
 * insertSorted. getAbsolutePosition adds windowOffset to currentIndex to turn a buffer index back
 * into a position. The cursor's position is shared: getPackedId, loadWindow and findCursorPosition
 * all move it, and findCursorPosition starts from wherever it was left.
 */
package net.torbedex.cal;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;

import org.joda.time.DateTimeUtils;

public class EventBuffer extends ArrayList<CalendarEvent> {
	
	/**
	 * Julian days spanned by the window, from the first row's startDay to the last row's endDay;
	 * -1 when nothing is loaded.
	 */
	private long windowStartDay = -1;
	private long windowEndDay = -1;
	/**
	 * Cursor position of the window's first row; subtracting it from a position gives a buffer
	 * index.
	 */
	private int windowOffset = -1;
	private Context context = null;
	private Cursor cursor = null;
	private BufferedAgendaAdapter adapter = null;

	private int currentIndex = -1;
	private int cursorPosition = -1;
	/**
	 * Set when the window reaches the first or, for atWindowEnd, the last cursor row, so no reload
	 * is needed near that edge.
	 */
	private boolean atWindowStart = false;
	private boolean atWindowEnd = false;

	public EventBuffer(Context context) {
		super(100);
		this.context = context;
	}

	/**
	 * Drops all buffered events and window state so the next ensureLoaded loads afresh from the
	 * new cursor.
	 */
	public void setCursor(Cursor cursor, BufferedAgendaAdapter adapter) {
		this.cursor = cursor;
		this.adapter = adapter;
		clear();
		windowStartDay = -1;
		windowEndDay = -1;
		windowOffset = -1;
		currentIndex = -1;
		cursorPosition = -1;
		atWindowStart = false;
		atWindowEnd = false;
	}
	
	/**
	 * While the window covers both cursor ends, the count is the buffer size, which includes one
	 * entry per day of multi-day events; otherwise it is the cursor's row count.
	 */
	public int getRowCount() {
		return (cursor == null) ? 0 : (atWindowEnd && atWindowStart) ? size() : cursor
				.getCount();
	}
	
	/**
	 * The event id shifted left by 20 bits plus the instance's begin, so the instances of one event
	 * get different ids.
	 */
	public long getPackedId(int position) {
		long id = -1;
		int index = position - windowOffset;
		
		if (index >= 0 && index < size()) {
			CalendarEvent event = get(index);
			// Example: event id 3 starting at 1000 ms gives 3 << 20 = 3145728, plus 1000 =
			// 3146728.
			id = (event.id << 20) + event.start.getMillis();
		} else if (cursor != null) {
			// Outside the window the id is read from the cursor row directly, which also moves the
			// shared cursor.
			cursor.moveToPosition(position);
			id = (cursor.getLong(0) << 20) + cursor.getLong(9);
		}
		
		return id;
	}
	
	CalendarEvent currentEvent() {
		return (currentIndex >= 0 && currentIndex < size()) ? get(currentIndex) : null;
	}
	
	public int getAbsolutePosition() {
		return (size() > 0) ? (currentIndex + windowOffset) : 0;
	}
	
	/**
	 * Returns false only when no row exists at the position; with an empty buffer it needs a
	 * non-null cursor. Every reload notifies the adapter so it rebuilds from the new buffer.
	 */
	public boolean ensureLoaded(int position) {
		if (size() == 0) {
			if (cursor.getCount() <= 0 || position >= cursor.getCount()) {
				clear();
				windowStartDay = -1;
				windowEndDay = -1;
				return false;
			} else {
				loadWindow(position);
				adapter.notifyDataSetChanged();
			}
		} else if(position >= getRowCount()) {
			return false;
		} else {
			int tempIndex = currentIndex + (position - getAbsolutePosition());
			if (tempIndex < 0 || tempIndex >= size()) {
				clear();
				loadWindow(position);
				adapter.notifyDataSetChanged();
			} else if ((tempIndex < 20 && !atWindowStart)
					|| (tempIndex > size() - 20 && !atWindowEnd)) {
				// Reached when the target lies within 20 entries of a buffer edge that is not a
				// cursor end; example: size 120 and tempIndex 105, above 100, with atWindowEnd
				// false reloads around the position.
				clear();
				loadWindow(position);
				adapter.notifyDataSetChanged();
			} else {
				// Inside the safe band only the indices move and no query runs.
				cursorPosition = position;
				currentIndex = tempIndex;
			}
		}
		return true;
	}
	
	/**
	 * Spans cursor rows position - 50 to position + 50, clamped to the cursor; example: position
	 * 30 of 200 rows loads rows 0 to 80 with atWindowStart true. Both callers leave the buffer
	 * empty before calling it.
	 */
	private void loadWindow(final int position) {
		cursor.moveToPosition(position);
		final long eventId = cursor.getLong(0);
		final long firstRowBegin = cursor.getLong(9);
		int first;
		if (position - 50 < 0) {
			first = 0;
			atWindowStart = true;
		} else {
			first = position - 50;
			atWindowStart = false;
		}
		int last;
		if (position + 50 > cursor.getCount() - 1) {
			last = cursor.getCount() - 1;
			atWindowEnd = true;
		} else {
			last = position + 50;
			atWindowEnd = false;
		}
		last = Math.min(cursor.getCount() - 1, position + 50);
		cursor.moveToPosition(first);
		windowOffset = cursor.getPosition();
		windowStartDay = cursor.getLong(16);
		cursor.moveToPosition(last);
		windowEndDay = cursor.getLong(17);
		// The query covers whole days from the first row's startDay to the last row's endDay, so
		// it can return more instances than the window's rows.
		Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
		ContentUris.appendId(builder, windowStartDay);
		ContentUris.appendId(builder, windowEndDay);
		Uri uri = builder.build();
		try {
			Cursor newCursor = context.getContentResolver().query(uri,
					CalActivity.eventProjection, "visible=1", null, "startDay,begin ASC");
			if (newCursor != null) {
				while (newCursor.moveToNext()) {
					final CalendarEvent event = new CalendarEvent().fillFromCursor(context, newCursor);
					// Instances that end before the window are skipped.
					if (event.firstJulianDay >= windowStartDay
							|| event.lastJulianDay >= windowStartDay) {
						int pos;
						// An instance begun before the window is not inserted itself: its
						// julianDay becomes the day before the window, so the copy loop adds its
						// entries from windowStartDay onward.
						if (event.firstJulianDay < windowStartDay
								&& event.lastJulianDay >= windowStartDay) {
							event.julianDay = windowStartDay - 1;
							pos = 0;
						} else
							pos = insertSorted(event);
						if (event.id == eventId
								&& event.start.getMillis() == firstRowBegin) {
							currentIndex = pos;
							cursorPosition = position;
						}
						// one copy per following day of a multi-day event
						CalendarEvent copy = event;
						// Example: days 10 to 12 with windowEndDay 20 add copies for days 11 and
						// 12; with windowEndDay 11 only day 11 is added.
						for (long day = event.julianDay; day < event.lastJulianDay; ++day) {
							if (day >= windowEndDay)
								break;
							copy = copy.copy();
							copy.julianDay = day + 1;
							insertSorted(copy);
						}
					}
				}
				newCursor.close();
			}
		} catch (SecurityException e) {
			// no calendar permission: leave the buffer as it is
		}
	}
	
	/**
	 * Scans back from the end for the last entry not after e by (julianDay, start), so equal
	 * entries keep insertion order and already sorted input is appended in constant time; returns
	 * the index used.
	 */
	public int insertSorted(CalendarEvent e) {
		int n = size();
		int i = n - 1;
		while (i >= 0) {
			CalendarEvent cmp = get(i);
			if (cmp.julianDay < e.julianDay
					|| (cmp.julianDay == e.julianDay && cmp.start.compareTo(e.start) <= 0))
				break;
			--i;
		}
		i += 1;
		add(i, e);
		return i;
	}
	
	public int positionForTime(long millis) {
		return positionForJulianDay(DateTimeUtils.toJulianDayNumber(millis));
	}
	
	/**
	 * Returns -1 without a cursor, for an empty cursor or when the row cannot be loaded; otherwise
	 * the absolute position after refineIndex.
	 */
	public int positionForJulianDay(long julianDay) {
		if (cursor != null) {
			cursorPosition = findCursorPosition(julianDay);
			if (cursorPosition >= 0) {
				if (ensureLoaded(cursorPosition)) {
					currentIndex = refineIndex(julianDay);
					return getAbsolutePosition();
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns -1 for an empty cursor. Going backward it stops at the first row whose startDay is
	 * below the day and returns the row after it, or 0 at the start; going forward it returns the
	 * row after the first one whose day reaches the target, or the last row. Example: startDays 5,
	 * 7, 7, 9 from row 3 with day 7 return 1.
	 */
	private int findCursorPosition(long julianDay)
	{
		int position = -1;
		if (cursor.getCount() > 0) {
	        long v;
	        if (cursor.isBeforeFirst())
	        	cursor.moveToFirst();
	        else if (cursor.isAfterLast())
	        	cursor.moveToLast();	        
        	v = cursor.getLong(16);	// index of startDay
	        if (v > julianDay) {
				do
		        	if (!cursor.moveToPrevious())
		        		return 0;
		        	while (cursor.getLong(16) >= julianDay);
		        	position = cursor.getPosition() + 1;
	        } else {
	        	do
		        	if (cursor.moveToNext()) {
		        		if (v >= julianDay) {
			        		position = Math.max(cursor.getPosition(), 0);
			        		break;
		        		} else
		        			v = cursor.getLong(16);
		        	} else {
		        		if (cursor.isAfterLast())
		        			cursor.moveToPrevious();
		        		position = cursor.getPosition();
		        		break;
		        	}
	        	while (true);
	        }
		}
		return position;
	}

//  Refine estimate in currentIndex of actual position
	private int refineIndex(long julianDay) {
		// An index outside the buffer is returned unchanged.
		if (currentIndex < 0 || currentIndex >= size())
			return currentIndex;
		// Moves currentIndex itself while scanning; going back it returns the index after the
		// first entry before the day, and 0 is returned without being checked. Example: days 2, 3,
		// 4, 4, 6 from index 4 with day 4 return 2.
		if (get(currentIndex).julianDay >= julianDay)
			do
				if (--currentIndex > 0) {
					if (get(currentIndex).julianDay < julianDay)
						return currentIndex + 1;
				} else
					return 0;
			while (currentIndex >= 0);
		else
			do
				if (++currentIndex < size()) {
					// Going forward it returns the first entry on or after the day, or the last
					// index when the buffer ends first.
					if (get(currentIndex).julianDay >= julianDay)
						return Math.max(currentIndex, 0);
				} else {
					if (currentIndex == size())
						currentIndex = size() - 1;
					return currentIndex;
				}
			while (true);
		throw new RuntimeException("Cursor buffer overrun.");
	}
}
