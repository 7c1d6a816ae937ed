/*
 * Fills one agenda list row per cursor row. getView builds a CalendarEvent from the row at the
 * requested position and compares its julianDay with the previous row's to decide whether a date
 * header is shown. It then writes the time, span, title, description, color and reminder views.
 * Rows are recycled through the holder stored as the view's tag, so every visual property set for
 * one event is reset for the next. Times use the system time format in CalActivity.timeZone, which
 * is loaded first if it is still null.
 */
package net.torbedex.cal;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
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
 * This is a CursorAdapter for use with a ListView of agenda events.
 * It includes ways to handle date sections, and it inflates the 
 * <tt>fragment_agenda_row</tt> layout for these rows.
 */
public class AgendaAdapter extends SimpleCursorAdapter
        implements ListAdapter {
   
    /**
     * Flags of 0 ask the base CursorAdapter for neither auto-requery nor a content observer. The
     * from/to column mapping goes to the superclass, but getView below fills every view itself.
     */
    public AgendaAdapter(Context ctx, int resId, Cursor curs, String[] from, int[] to) {
    	super(ctx, resId, curs, from, to, 0);
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    final Resources res;

        ViewHolder holder = new ViewHolder();
    	
        final CalendarEvent evt;
        final boolean newSection;
        final String startTimeStr, durationStr;
        int numDays;
        int dayNum;

        // Get event from the cursor.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        // The cursor is positioned first because fillFromCursor reads whichever row the cursor is
        // on.
        evt = new CalendarEvent().fillFromCursor(mContext, mCursor);

        // Determine whether the current event is in a new day/date section.
        if (position > 0) {
            // This leaves the cursor on the previous row. Nothing after this step reads the
            // cursor, because evt already holds the current row's values.
            mCursor.moveToPosition(position - 1);
            newSection = (new CalendarEvent().fillFromCursor(mContext, mCursor).julianDay != evt.julianDay);
        } else {
            newSection = true;
        }

    	// A new row looks up its child views once and keeps them in the holder. A recycled row
    	// brings back the holder set as its tag at the end of an earlier call.
    	if (convertView == null) {
            // Inflate the list item.
    		final LayoutInflater inflater = (LayoutInflater)
    			              mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fragment_agenda_row, parent, false);
            holder.sectionView = (RelativeLayout) convertView.findViewById(R.id.section);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.bodyView = (RelativeLayout) convertView.findViewById(R.id.body);
            holder.colorPatchView = (ImageView) convertView.findViewById(R.id.color_patch);
            holder.startTimeView = (TextView) convertView.findViewById(R.id.time1);
            holder.endTimeView = (TextView) convertView.findViewById(R.id.time2);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.addressFrameView = (LinearLayout) convertView.findViewById(R.id.address_frame);
            holder.addressView = (TextView) convertView.findViewById(R.id.address);
            holder.alarmIconView = (ImageView) convertView.findViewById(R.id.has_alarm);
    	} else {
    		holder = (ViewHolder) convertView.getTag();
    	}
    	
        // Set date section visibility.  
        if (newSection) {
            holder.sectionView.setVisibility(View.VISIBLE);
            // The julian day becomes midnight UTC and is formatted with FORMAT_UTC, so the printed
            // date is the same in every device time zone.
            DateTime fmtDate = new DateTime(DateTimeUtils.fromJulianDay(evt.julianDay), DateTimeZone.UTC);
            fmtDate = fmtDate.withTime(0, 0, 0, 0);
            String dateText = DateUtils.formatDateTime(mContext, fmtDate.getMillis(), DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
            holder.dateView.setText(dateText.toUpperCase());
            // Today is the device's local calendar date relabelled as UTC midnight, so it compares
            // directly with fmtDate. Today's header gets the primary color and other days get the
            // secondary one.
            if (fmtDate.equals(new DateTime().withZoneRetainFields(DateTimeZone.UTC)
            								 .withTime(0, 0, 0, 0))) {
                holder.dateView.setTextColor(CalActivity.primaryTextColor);
            } else {
                holder.dateView.setTextColor(CalActivity.secondaryTextColor);
            }
        } else {
            // GONE rather than INVISIBLE, so rows that continue the same day take no header space.
            holder.sectionView.setVisibility(View.GONE);
        }
        
        if (evt.allDay) {
        	startTimeStr = mContext.getResources().getString(R.string.allday_short);
            // Days spanned, counted inclusively. With first 100 and last 102 this gives 3, and the
            // row for day 101 gets dayNum 2, shown as "(2/3 " plus the days_plural string and ")".
            // A one-day all-day event leaves durationStr empty, so the second time view is hidden.
            numDays = (int) (evt.lastJulianDay - evt.firstJulianDay + 1);
            if (numDays > 1) {
                dayNum = (int) (evt.julianDay - evt.firstJulianDay + 1);
                durationStr = String.format("(%d/%d %s)", dayNum, numDays, mContext.getResources().getString(R.string.days_plural));
            } else {
                durationStr = "";
            }
        } else {
        	res = mContext.getResources();
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
            
            if (CalActivity.timeZone == null) {
            	CalActivity.loadSettingsAndSync(mContext, mContext.getContentResolver());
            }
            timeFormat.setTimeZone(CalActivity.timeZone);
            
            numDays = (int) (evt.lastJulianDay - evt.firstJulianDay + 1);

            if (numDays > 1) {
                // On a multi-day timed event, the first day shows the start time, the last day
                // shows the end time, and any day in between shows the short all-day label.
                if (evt.julianDay == evt.firstJulianDay) {
                	startTimeStr = timeFormat.format(Long.valueOf(evt.start.getMillis())).replaceAll("\\s", "").toLowerCase();
                } else if (evt.julianDay == evt.lastJulianDay) {
                    startTimeStr = timeFormat.format(Long.valueOf(evt.end.getMillis())).replaceAll("\\s", "").toLowerCase();
                } else {
                	startTimeStr = res.getString(R.string.allday_short);
                }
                dayNum = (int) (evt.julianDay - evt.firstJulianDay + 1);
                durationStr = String.format("(%d/%d %s)", dayNum, numDays, mContext.getResources().getString(R.string.days_plural));
            } else {
                // Whitespace is stripped and the text lowercased, so a formatted "9:30 AM"
                // displays as "9:30am". A single-day event shows its end time in the second view
                // instead of a day span.
                startTimeStr = timeFormat.format(Long.valueOf(evt.start.getMillis())).replaceAll("\\s", "").toLowerCase();
                durationStr = timeFormat.format(Long.valueOf(evt.end.getMillis())).replaceAll("\\s", "").toLowerCase();
            }
        }
        holder.startTimeView.setText(startTimeStr);
        // The second time view is shown only when there is span or end text. Setting visibility in
        // both branches also undoes an earlier row's state on recycled views.
        if (!durationStr.isEmpty()) {
        	holder.endTimeView.setVisibility(View.VISIBLE);
            holder.endTimeView.setText(durationStr);
        } else {
        	holder.endTimeView.setVisibility(View.GONE);
        }
        
        // Set color patch.
        holder.colorPatchView.setColorFilter(evt.color, PorterDuff.Mode.SRC_IN);

        // Set title.
        holder.titleView.setText(evt.title);

        // Set address and description text.
        if (!evt.description.isEmpty()) {
        	// This frame shows the event's description text and is hidden as a whole when the
        	// description is empty.
        	holder.addressFrameView.setVisibility(View.VISIBLE);
            holder.addressView.setText(evt.description);
        } else {
        	holder.addressFrameView.setVisibility(View.GONE);
        }
        
        // Set alarm icon visibility and color.
        if (evt.hasReminder) {
        	holder.alarmIconView.setVisibility(View.VISIBLE);
        	holder.alarmIconView.setColorFilter(evt.color);
        } else {
        	holder.alarmIconView.setVisibility(View.GONE);
        }
        
        // Set the strike-through flag if task is complete.
    	if (evt.flagged) {
            holder.startTimeView.setPaintFlags(
                    holder.startTimeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.endTimeView.setPaintFlags(
            		holder.endTimeView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.titleView.setPaintFlags(
            		holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.addressView.setPaintFlags(
            		holder.addressView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.startTimeView.setPaintFlags(
            		holder.startTimeView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            holder.endTimeView.setPaintFlags(
            		holder.endTimeView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            holder.titleView.setPaintFlags(
            		holder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            holder.addressView.setPaintFlags(
            		holder.addressView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));            
        }
       
        // The tag is set on every call, so a recycled row carries the holder and event of the row
        // it last displayed.
        holder.event = evt;
        convertView.setTag(holder);

        return convertView;
	}
}
