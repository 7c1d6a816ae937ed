/*
 * Draws agenda rows for a ListView, taking each row's CalendarEvent from an EventBuffer that pages
 * through the cursor instead of binding cursor columns. getView first moves the buffer to the row,
 * then to the row above to decide on a day header, and fills a ViewHolder kept in the view's tag.
 * Times are formatted in CalActivity.timeZone, text sizes are scaled by factors stored in
 * CalActivity.prefs, and a tap on the title opens EventEditActivity for that instance. The cursor
 * arrives through swapCursor and is closed only by closeCursor.
 */
package net.torbedex.cal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;

/**
 * Adapter whose rows come from EventBuffer rather than straight from the cursor. A multi-day event
 * is listed once per day, so the row count can differ from the cursor's count.
 */
public class BufferedAgendaAdapter extends SimpleCursorAdapter implements ListAdapter {
	/**
	 * Shared by getCount, getItemId, getView and findPositionForTime; every ensureLoaded call
	 * moves its current event, so currentEvent must be read right after the load it belongs to.
	 */
	private final EventBuffer eventBuffer;
	/**
	 * Context for date formatting and settings, and the activity that starts the editor, so the
	 * editor's result comes back to it.
	 */
	private Activity activity;
	
	public BufferedAgendaAdapter(Activity a, Cursor cursor, String[] from, int[] to, int flags) {
		// The flags argument is not passed on. Flags 0 means the base adapter registers no content
		// observer and does not requery on its own.
		super(a, R.layout.fragment_agenda_row, cursor, from, to, 0);
		eventBuffer = new EventBuffer(a);
		activity = a;
	}

	@Override
	public int getCount() {
		// This counts the buffer's expanded rows only when the whole cursor fits in one window;
		// otherwise it is the cursor's row count.
		return eventBuffer.getRowCount();
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the buffer rather than the cursor's _id column.
		return eventBuffer.getPackedId(position);
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// The buffer's window must be reset before the new cursor is handed to the base class, so
		// a stale window is never read against the new cursor.
		eventBuffer.setCursor(c, this);
		// A null cursor, as when the query failed without calendar permission, is passed on to
		// both the buffer and the base class.
		if (c != null) c.moveToFirst();
		return super.swapCursor(c);
	}

	public boolean hasData() {
		// True only when a cursor is set and holds a row; a set but empty cursor gives false.
		return mCursor != null && mCursor.getCount() != 0;
	}

	public void closeCursor() {
		// mCursor stays set to the closed cursor afterwards; AgendaActivity calls this only from
		// onDestroy.
		if (mCursor != null)
			mCursor.close();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// An errored row still returns a view, blanked below and without a tag, so the list never
		// gets null for a position.
		boolean error = false;
		// Moves the buffer's current event to this row. This may reload the window and call
		// notifyDataSetChanged.
		if(!eventBuffer.ensureLoaded(position))
			error = true;
		
		CalendarEvent event = eventBuffer.currentEvent();
		if (event==null)
			error = true;
		
		boolean printDate = false;
 		if (!error) {
 			if(position > 0) {
	 			// Loading the previous row moves the buffer's current index, but `event` is
	 			// already held. A section header is drawn for the first row and wherever the day
	 			// changes from the row above.
	 			eventBuffer.ensureLoaded(position-1);
	 			if(eventBuffer.currentEvent().julianDay != event.julianDay)
	 				printDate=true;
 			} else
 				printDate=true;
 		}
 		
		ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with the parent but without attaching gives the row the list's layout
			// params without adding it twice.
			convertView = inflater.inflate(R.layout.fragment_agenda_row, parent, false);
			viewHolder = createViewHolder(convertView);
		} else {
			// A recycled view can come without a tag, because the tag is set only on the non-error
			// path below.
			viewHolder = (ViewHolder)convertView.getTag();
			if (viewHolder == null)
				viewHolder = createViewHolder(convertView);
		}
		
		// Preferences are loaded on demand, since rows can be drawn before the activity has set
		// them.
		if (CalActivity.prefs==null)
			CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Draw section header
		if(printDate) {
			viewHolder.sectionView.setVisibility(View.VISIBLE);
			// The julian day becomes UTC midnight and is formatted with FORMAT_UTC, so the shown
			// date is not moved by the local zone.
			DateTime dt = new DateTime(DateTimeUtils.fromJulianDay(event.julianDay), DateTimeZone.UTC).withTime(0, 0, 0, 0);
			String weekdayName = DateUtils.formatDateTime(this.activity, dt.getMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_UTC);
			viewHolder.dateView.setText(weekdayName.toUpperCase());
			// FA01 scales the header's 16sp base, so the default 1 keeps 16sp and a stored 1.25
			// gives 20sp.
			viewHolder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * CalActivity.prefs.getFloat("FA01", 1) );
			// Today's local date fields are read as if they were UTC, so they compare with `dt`,
			// which was built in UTC. Only today's header gets the primary color.
			if(dt.equals(new DateTime().withZoneRetainFields(DateTimeZone.UTC).withTime(0, 0, 0, 0)))
				viewHolder.dateView.setTextColor(CalActivity.primaryTextColor);
			else
				viewHolder.dateView.setTextColor(CalActivity.secondaryTextColor);
		}else {
			viewHolder.sectionView.setVisibility(View.GONE);
		}
		
		if(error) {
			// Every field is cleared so that a recycled view does not keep the previous event's
			// contents.
			viewHolder.colorPatchView.setColorFilter(null);
			viewHolder.startTimeView.setText("");
			viewHolder.endTimeView.setText("");
			viewHolder.titleView.setText("");
			viewHolder.addressFrameView.setVisibility(View.GONE);
			viewHolder.alarmIconView.setVisibility(View.GONE);
		} else {
			// Days are counted inclusively. For example, first 100 and last 102 give 3, and the
			// row on day 101 gets day 2 and shows "(2/3 days)". A single-day event gets day 0.
			int daysTotal = (int)(event.lastJulianDay - event.firstJulianDay + 1);
			int day = (daysTotal > 1) ? (int) (event.julianDay - event.firstJulianDay + 1) : 0;
			String time1,time2;
			// All-day rows need neither the time format nor the time zone, so settings are not
			// touched on this branch.
			if (event.allDay) {
				time1 = mContext.getResources().getString(R.string.allday_short);
				if (daysTotal > 1)
					time2 = String.format("(%d/%d %s)", day, daysTotal, mContext.getResources().getString(R.string.days_plural));
				else
					time2 = "";
			} else {
				// FA02 scales both time lines, so with 1.5 the start is 21sp and the end 19.5sp;
				// FA03 and FA04 scale title and description from 16sp and 14sp.
				float fontScale = CalActivity.prefs.getFloat("FA02", 1);
				viewHolder.startTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * fontScale);
				viewHolder.endTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13 * fontScale);
				viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * CalActivity.prefs.getFloat("FA03", 1) );
				viewHolder.addressView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 * CalActivity.prefs.getFloat("FA04", 1) );
				// The format follows the device's 12 or 24 hour setting.
				DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
				// Settings are loaded here too, because this row can be drawn before any activity
				// has set the zone.
				if(CalActivity.timeZone==null)
					CalActivity.loadSettingsAndSync(activity, activity.getContentResolver());
				timeFormat.setTimeZone(CalActivity.timeZone);
				// For a timed multi-day event, the first day shows the start time, the last day
				// shows the end time, and the days between show the all-day label. Whitespace is
				// stripped and the text lowercased, so "9:30 AM" becomes "9:30am".
				if (daysTotal > 1) {
					if(event.julianDay == event.firstJulianDay)
						time1 = timeFormat.format(event.start.getMillis()).replaceAll("\\s", "").toLowerCase();
					else if(event.julianDay == event.lastJulianDay)
						time1 = timeFormat.format(event.end.getMillis()).replaceAll("\\s", "").toLowerCase();
					else
						time1 = mContext.getResources().getString(R.string.allday_short);
					// For example, the middle row of a three-day timed event shows the all-day
					// label over "(2/3 " followed by the plural word from resources.
					time2 = String.format("(%d/%d %s)", day, daysTotal, mContext.getResources().getString(R.string.days_plural));
				} else {
					// A single-day timed event shows its start on the first line and its end on
					// the second.
					time1 = timeFormat.format(event.start.getMillis()).replaceAll("\\s", "").toLowerCase();
					time2 = timeFormat.format(event.end.getMillis()).replaceAll("\\s", "").toLowerCase();
				}
			}
			// An empty string hides the view, so the row does not keep a gap or a recycled value.
			if (time1.isEmpty())
				viewHolder.startTimeView.setVisibility(View.GONE);
			else {
				viewHolder.startTimeView.setVisibility(View.VISIBLE);
				viewHolder.startTimeView.setText(time1);
			}
			if (time2.isEmpty())
				viewHolder.endTimeView.setVisibility(View.GONE);
			else {
				viewHolder.endTimeView.setVisibility(View.VISIBLE);
				viewHolder.endTimeView.setText(time2);
			}
			// The icon comes from the calendar's account type; only the plain patch is tinted with
			// the event colour, and logos get any earlier filter removed.
			viewHolder.colorPatchView.setImageResource(CalendarsActivity.getOriginIcon(event.origin));
			if(CalendarsActivity.isOriginTintable(event.origin))
				viewHolder.colorPatchView.setColorFilter(event.color, PorterDuff.Mode.SRC_IN);
			else
				viewHolder.colorPatchView.setColorFilter(null);
			viewHolder.titleView.setText(event.title);
			// The editor opens with request code 3, carrying the event id and this instance's
			// start.
			viewHolder.titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both ends are -1 only when nothing is selected, so a tap that ends a text
					// selection does not open the editor.
					if (((TextView)v).getSelectionStart() == -1 && ((TextView)v).getSelectionEnd() == -1) {
						Intent intent = new Intent(activity, EventEditActivity.class);
						intent.putExtra("id", event.id);
						intent.putExtra("dfrom", event.start.getMillis());
						intent.putExtra("mode", 0);
						activity.startActivityForResult(intent, 3);
						// The editor slides down into view while this screen fades out.
						activity.overridePendingTransition(R.anim.slide_down, R.anim.fade_out);
					}
				}
			});
			// The description goes into the address line, with newlines flattened so it stays on
			// one line.
			if(event.description.isEmpty()) {
				viewHolder.addressFrameView.setVisibility(View.GONE);
			} else {
				viewHolder.addressFrameView.setVisibility(View.VISIBLE);
				viewHolder.addressView.setText(event.description.replace('\n', ' '));
			}
			if(event.hasReminder) {
				viewHolder.alarmIconView.setVisibility(View.VISIBLE);
				// The alarm icon takes the secondary text colour so it matches the theme.
				viewHolder.alarmIconView.setColorFilter(CalActivity.secondaryTextColor);
			} else
				viewHolder.alarmIconView.setVisibility(View.GONE);
			
			if (event.flagged) {
				// Strike-through is set or cleared on every bind, because recycled views keep
				// their paint flags.
				viewHolder.startTimeView.setPaintFlags(viewHolder.startTimeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				viewHolder.endTimeView.setPaintFlags(viewHolder.endTimeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				viewHolder.titleView.setPaintFlags(viewHolder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				viewHolder.addressView.setPaintFlags(viewHolder.addressView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				viewHolder.startTimeView.setPaintFlags(viewHolder.startTimeView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
				viewHolder.endTimeView.setPaintFlags(viewHolder.endTimeView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
				viewHolder.titleView.setPaintFlags(viewHolder.titleView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
				viewHolder.addressView.setPaintFlags(viewHolder.addressView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
			}

			// The held event lets AgendaActivity.finish read the day of the top row.
			viewHolder.event = event;
			// A holder is attached only after a full bind.
			convertView.setTag(viewHolder);
		}
		return convertView;
	}

	/**
	 * Looks each child view up once, so later binds of a recycled row skip findViewById.
	 */
	private ViewHolder createViewHolder(View view) {
		ViewHolder vh = new ViewHolder();
		vh.sectionView = (RelativeLayout) view.findViewById(R.id.section);
		vh.dateView = (TextView) view.findViewById(R.id.date);
		vh.bodyView = (RelativeLayout) view.findViewById(R.id.body);
		vh.colorPatchView = (ImageView) view.findViewById(R.id.color_patch);
		vh.startTimeView = (TextView) view.findViewById(R.id.time1);
		vh.endTimeView = (TextView) view.findViewById(R.id.time2);
		vh.titleView = (TextView) view.findViewById(R.id.title);
		vh.addressFrameView = (LinearLayout) view.findViewById(R.id.address_frame);
		vh.addressView = (TextView) view.findViewById(R.id.address);
		vh.alarmIconView = (ImageView) view.findViewById(R.id.has_alarm);
		return vh;
	}

	/**
	 * Returns the absolute row for the day containing `millis`, or -1 when there is no such row or
	 * it cannot be loaded.
	 */
	public int findPositionForTime(long millis) {
		// positionForTime gives a buffer position or a negative value; ensureLoaded then makes
		// that row current, so getAbsolutePosition reports its list row.
		int position = eventBuffer.positionForTime(millis);
		if (position < 0 || !eventBuffer.ensureLoaded(position))
			return -1;
		else
			return eventBuffer.getAbsolutePosition();
	}
}
