/*
 * Shows one calendar event as a colored text block inside a DayPane and lets the user open it with
 * a tap or move it in 15-minute steps by long-pressing and dragging. bindEvent must run after the
 * EventRecord is set as the view's tag. onAttachedToWindow supplies the gesture detector and
 * parent pane that touch handling needs. A long press records the starting slot and pixel scale,
 * each move shifts the record's begin and end and relayouts, and release hands off to finishDrag.
 * finishDrag reads the event row from the calendar provider and picks, or asks for, how much of a
 * recurring event to change. applyEdit then writes through the provider, copying attendees and
 * reminders when it inserts a new row, and triggers refreshes.
 */
package net.torbedex.cal;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v4.view.GestureDetectorCompat;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.util.TimeZone;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import net.torbedex.cal.SpecialViews.AutoResizeTextView;
import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.Utils.ThemedActivity;
import net.torbedex.cal.recurrence.RecurrenceBuilder;

import org.joda.time.DateTimeZone;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.IllegalInstantException;
import org.joda.time.MutableDateTime;

/** 
 * Represents a displayed event "widget" within a DayPane
 * 
 */
public class EventView extends AutoResizeTextView {
	
	private GestureDetectorCompat gestureDetector; 		// handles gestures for the view
	private EventRecord event; 
	private DayPane dayPane; 		// parent of this event view
	private boolean showTime;		// whether the start time is shown in the label
	private Activity activity;
	/**
	 * Day start passed to the constructor; updateLabel compares the event's julianStart with it to
	 * show an arrow instead of a start time.
	 */
	private long referenceTime;	
		
	
	/**
	 * Drag state, set by the long-press handler and read by onTouchEvent and finishDrag; dragging
	 * stays true from the long press until ACTION_UP or ACTION_CANCEL.
	 */
	private boolean dragging = false;
	private float dragStartY;
	/**
	 * Start and end of the event in minutes after the pane's startTime, with the start rounded
	 * down to a 15-minute boundary when the drag begins; every drag offset is added to these, and
	 * a cancel restores them.
	 */
	private int startMinute;
	private int endMinute;
	/**
	 * Height of one 15-minute slot in pixels, from the pane height over four slots per hour across
	 * the visible hours plus two.
	 */
	private float pixelsPerSlot;
	
	
	
	/**
	 * The context must be an Activity, since it is cast and later used to start screens and reach
	 * the content resolver. Padding is 4 dp at each side; views that show the start time get 12 sp
	 * text, others 10 sp.
	 */
	public EventView(Context context, long dayTime, boolean showTime,
			float ratio1, float ratio2, float ratio3) {		
		super(context);
		activity = (Activity)context;
		this.showTime = showTime;
		referenceTime = dayTime;
		
		setBackgroundResource(R.drawable.rounded_rectangle);
		setGravity(Gravity.LEFT);
		if (Build.VERSION.SDK_INT < 16)
			setPadding((int)(4 * CalActivity.density), 0, (int)(4 * CalActivity.density), 0);		
		else
			setPaddingRelative((int)(4 * CalActivity.density), 0, (int)(4 * CalActivity.density), 0);		
			
		if (showTime)
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
		else
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f);
		
		setSpanRatios(ratio1, ratio2, ratio3);
		setHapticFeedbackEnabled(CalActivity.hapticFeedbackEnabled);
	}
	
	
	
	/**
	 * The parent is cast to DayPane, so this view works only as a direct child of one; touch
	 * handling depends on both fields set here.
	 */
	@Override
	protected void onAttachedToWindow() {
		gestureDetector = new GestureDetectorCompat(getContext(), new CalendarGestureListener());
		dayPane = (DayPane)getParent();
		super.onAttachedToWindow();
	}
	
	

	/**
	 * Reads the EventRecord from the tag, so setTag must come first. A reminderCount of 2 gets
	 * inverse theme colors and strikethrough; otherwise the event color tints the background and
	 * the text is white on dark colors and near-black on light ones.
	 */
	public void bindEvent() {		
		event = (EventRecord)getTag();
						
		if (event.reminderCount == 2) {
			getBackground().setColorFilter(CalActivity.secondaryTextInverseColor, PorterDuff.Mode.SCREEN);
			setTextColor(CalActivity.primaryTextInverseColor);
		}			
		else {			
			if (ColorUtils.isDarkColor(event.colorIndex))
				setTextColor(0xffffffff);
			else
				setTextColor(0xff202020);
			getBackground().setColorFilter(event.colorIndex, PorterDuff.Mode.SCREEN);
		}
										
		// The placeholder is written into the record itself, so a later insert in fillEventValues
		// stores it as the title.
		if (event.title == null || event.title.isEmpty())
			event.title = activity.getString(R.string.no_title);		
		
		
		if (event.reminderCount == 2)
			setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);		
				
		updateLabel();

		// Any failure from Linkify is ignored and the label stays without links.
		try {
			Linkify.addLinks(this, Linkify.ALL);
		} catch (Exception ex) {}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is still passed to the gesture detector at the end, which is how taps and
		// the long press that starts a drag are seen.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// While dragging, the release ends the drag and then falls through into the
			// ACTION_MOVE case, whose block does nothing because dragging is now false.
			if (dragging) {
				dragging = false;
				// Lets the pane and its ancestors intercept touches again, undoing the request
				// made on long press.
				dayPane.requestDisallowInterceptTouchEvent(false);
				setAlpha(1.0f);
				finishDrag(event);
			} else
				break;		
		case MotionEvent.ACTION_MOVE:
		{
			if (dragging) {
				// Finger position in pane coordinates, comparable with dragStartY. The offset is
				// cut to whole slots toward zero: with 20 px per slot, moving down 47 px gives 2
				// slots or 30 minutes, and moving up 47 px gives minus 30.
				float top = getTop() + event.getY();
				int deltaMin = ((int)((top - dragStartY) / pixelsPerSlot)) * 15;
				int newStartMinute = startMinute + deltaMin;
				int newEndMinute = endMinute + deltaMin;
				// The start may range from an hour before dayStartHour to dayEndHour, e.g. minute
				// 420 to 1200 for hours 8 and 20; moves outside leave the event where it was.
				if (newStartMinute >= (CalActivity.dayStartHour - 1) * 60 &&
						newStartMinute <= CalActivity.dayEndHour * 60)
				{
					long newBegin = dayPane.startTime + newStartMinute * DateUtils.MINUTE_IN_MILLIS;
					// Only a change of slot updates the record, so move events within one slot
					// cause no relayout.
					if (newBegin != this.event.begin) {
						this.event.begin = newBegin;
						this.event.end = dayPane.startTime + newEndMinute * DateUtils.MINUTE_IN_MILLIS;
						// begin and end hold wall-clock time as UTC millis. Retaining the fields
						// in the device zone throws when that wall time falls in a daylight-saving
						// gap, and then the times go one hour later, the end too so the length is
						// kept. Switching back to UTC with fields retained gives the same millis,
						// so only gap times change.
						MutableDateTime begind = new MutableDateTime(this.event.begin, DateTimeZone.UTC);
						MutableDateTime endd = new MutableDateTime(this.event.end, DateTimeZone.UTC);						
						try {
							begind.setZoneRetainFields(DateTimeZone.forTimeZone(CalActivity.timeZone));
						} catch (IllegalInstantException | IllegalFieldValueException ex) {
							begind.addHours(1);
							begind.setZoneRetainFields(DateTimeZone.forTimeZone(CalActivity.timeZone));
							endd.addHours(1);
						}
						try {
							endd.setZoneRetainFields(DateTimeZone.forTimeZone(CalActivity.timeZone));
						} catch (IllegalInstantException | IllegalFieldValueException ex) {
							endd.addHours(1);
							endd.setZoneRetainFields(DateTimeZone.forTimeZone(CalActivity.timeZone));
						}				
						begind.setZoneRetainFields(DateTimeZone.UTC);
						endd.setZoneRetainFields(DateTimeZone.UTC);
						this.event.begin = begind.getMillis();
						this.event.end = endd.getMillis();
						requestLayout(); // reposition the view
						updateLabel(); // update to the current time text
					}						
				}
			}
		}			
		break;
		}
		return gestureDetector.onTouchEvent(event);
	}
	
	
	/**
	 * Works out the final slot as ACTION_MOVE does, but clamps an out-of-range start instead of
	 * ignoring it, and writes nothing when the event ends in its starting slot.
	 */
	private void finishDrag(MotionEvent event) {
		float top = getTop() + event.getY();
		int deltaMin = ((int)((top - dragStartY) / pixelsPerSlot)) * 15;
		int newStartMinute = startMinute + deltaMin;
		if (newStartMinute == startMinute) {
			return; 
		} 		
		// Example: with dayStartHour 8, a start of minute 360 becomes 420.
		if (newStartMinute < (CalActivity.dayStartHour - 1) * 60)
			newStartMinute = (CalActivity.dayStartHour - 1) * 60;
		else if (newStartMinute > CalActivity.dayEndHour * 60)
			newStartMinute = CalActivity.dayEndHour * 60;
		// The end moves with the clamped start, so the event keeps its length.
		int newEndMinute = newStartMinute + endMinute - startMinute;
		
		this.event.begin = dayPane.startTime + newStartMinute * DateUtils.MINUTE_IN_MILLIS;
		this.event.end = dayPane.startTime + newEndMinute * DateUtils.MINUTE_IN_MILLIS;
		
		// Reads the event's row by id; if there is no row nothing is written, though the record
		// keeps its moved times.
		ContentResolver cr = activity.getContentResolver();			
		Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, this.event.eventId);	
		final Cursor cursor = cr.query(uri, EventEditActivity.EVENT_PROJECTION, null, null, null);
		
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null)
				cursor.close();
			return;
		}
				
		// Column 13 is the value fillEventValues copies as rrule; when it is null the event does
		// not repeat, and its dtstart and dtend are updated directly.
		if (cursor.isNull(13)) {		
			applyEdit(2, null);
			cursor.close();
			return;	
		} 
				
		// Column 26 is copied as original_sync_id for exceptions, and column 7 is the stored start
		// that applyEdit shifts for a whole-series move.
		boolean noSyncId = cursor.isNull(26);
		final boolean sameBegin = 
				cursor.getLong(7) == this.event.begin;
				
		// No sync id and an unchanged stored start leave nothing to choose, so the whole series is
		// shifted at once.
		if (noSyncId && sameBegin) {
			applyEdit(2, cursor);
			cursor.close();
			return;
		}
						
		// The cursor stays open until a choice is handled in the dialog, which cannot be cancelled
		// by touching outside it.
		MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
				  .theme(ThemedActivity.isDarkTheme(activity) ? Theme.DARK : Theme.LIGHT)
				  .title(R.string.eventedit_edit_title)						
				  .items(noSyncId ? R.array.eventedit_edit_nosyncid :
					  (sameBegin ? R.array.eventedit_edit_full_beginning : R.array.eventedit_edit_full))						
			      .autoDismiss(true)
				  .cancelable(false)
				  .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {

					@Override
					public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						
						// Indices from the shorter lists are mapped onto cases 0 to 2: with no
						// sync id every chosen index moves up one, and with an unchanged start
						// item 1 maps to 2. Case 0 inserts an exception for this occurrence, case
						// 1 splits the series here, case 2 shifts the whole series, and -1 only
						// closes the cursor.
						if (which > -1 && noSyncId)
							++which;
						else if (which == 1 && sameBegin)
							which = 2;
						
						switch (which) {							
						case 0:
							applyEdit(3, cursor);
							cursor.close();
							break;
						case 1:
							applyEdit(4, cursor);
							cursor.close();
							break;
						case 2:
							applyEdit(2, cursor);
							cursor.close();
							break;												
						case -1:
							cursor.close();
							break;							
						}
						
						return true;
					}					 
				   })
				   .negativeText(R.string.eventedit_cancel)
				   .positiveText(R.string.eventedit_ok)
				   .onNegative(new MaterialDialog.SingleButtonCallback() {
					   @Override
					   public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {								
						   // Cancel puts the record back at the slots from the drag start; nothing
						   // has been written to the provider at this point.
						   EventView.this.event.begin = dayPane.startTime + startMinute * DateUtils.MINUTE_IN_MILLIS;
						   EventView.this.event.end = dayPane.startTime + endMinute * DateUtils.MINUTE_IN_MILLIS;
						   requestLayout(); // otherwise it remains in its new position
						   updateLabel();
					   }
				    });
				
		builder.show();	
	}
	

	
	/**
	 * Draws text in the event "widget". When the start time is shown, it is replaced
	 * by an arrow for events that began before the reference time.
	 */
	private void updateLabel() {
		if (showTime) {
			String startStr;
			final java.text.DateFormat tfd = android.text.format.DateFormat.getTimeFormat(activity);
			// Times are wall-clock values in UTC millis, so formatting in UTC shows them
			// unchanged; whitespace is dropped and letters lowercased, e.g. "9:30 AM" becomes
			// "9:30am".
			tfd.setTimeZone(TimeZone.getTimeZone("UTC"));
			if (this.event.julianStart < referenceTime)
				startStr = "\u21d2  ";
			else								
				startStr = tfd.format(this.event.begin).replaceAll("\\s","").toLowerCase() + " ";
			
			if (this.event.allDay && showTime)
				startStr = startStr + "\u23f0 ";
			
			// The third line is the record's description field, which fillEventValues writes to
			// the provider as the event location.
			setTextLines(startStr, this.event.title, this.event.description);			
		} else {
			setTextLines(null, this.event.title, this.event.description);
		}
	}
		
	
	/**
	 * editCode 2 updates the existing row, 3 inserts a single-occurrence exception, and 4 ends the
	 * series before this occurrence and inserts a new series from the moved time. Times go to the
	 * provider as UTC instants by subtracting the record's timeZoneOffset.
	 */
	private void applyEdit(int editCode, Cursor cursor) {
		ContentValues values = new ContentValues();
		if (cursor != null && editCode != 3) { 	
			if (editCode == 4)
				values.put("dtstart", this.event.getBegin() - this.event.timeZoneOffset);				
			else { 
				// Shifts the stored start by however far this occurrence moved: dragging from
				// minute 540 to 630 adds 90 minutes to column 7. dtend is not set on this path.
				long newStartTime = this.event.getBegin() - 
						(dayPane.startTime + startMinute * DateUtils.MINUTE_IN_MILLIS) + cursor.getLong(7);
				values.put("dtstart", newStartTime);
			}
		} else {
			// Non-recurring events and exceptions get both ends; e.g. 10:00 wall time with an
			// offset of two hours is written as 08:00 UTC.
			values.put("dtstart", this.event.getBegin() - this.event.timeZoneOffset);
			values.put("dtend", this.event.getEnd() - this.event.timeZoneOffset);
		}			
						
		String selection = "_id=" + this.event.eventId;				
						
		switch (editCode) {			  
		  case 2: 
				try {
					Uri updateUri = CalendarContract.Events.CONTENT_URI;			    	    
					ContentResolver cr = activity.getContentResolver();						
					// A SecurityException is swallowed, leaving the row unchanged.
					cr.update(updateUri, values, selection, null);	    	    			
				} catch (SecurityException ex) {}						    	  					  	  
			  break;
		  case 3:
			  fillEventValues(cursor, values, true);
			  break;
		  case 4:
			  // The old series' first rule gets an until one millisecond before this occurrence's
			  // original start in UTC, so its last occurrence precedes the dragged one; the new
			  // series is then inserted with the same rule and duration.
			  RecurrenceBuilder rb = new RecurrenceBuilder(cursor);
			  rb.rules[0].setUntil(dayPane.startTime + 	
					  + (startMinute) * DateUtils.MINUTE_IN_MILLIS - this.event.timeZoneOffset - 1);		
			  String rule_tmp = rb.rules[0].toString();
			  
			  ContentValues values1 = new ContentValues();
			  values1.put("rrule", rule_tmp);			  
		      String selection1 = "_id=" + event.eventId;
		      try {
			      Uri updateUri = CalendarContract.Events.CONTENT_URI;			    	    			 			        
		          ContentResolver cr = activity.getContentResolver();			    	    			
			      cr.update(updateUri, values1, selection1, null);	        			  	    	    
			      fillEventValues(cursor, values, false);
		      } catch (SecurityException ex) {}
		      			 
			  break;
		  default:
			  break;
	    }
		
	    // When times are shown, the circle view in the pane's LinearLayout parent reloads its
	    // events too.
	    if (this.showTime && CalActivity.permissionsRequested) {
			LinearLayout parent = (LinearLayout)dayPane.getParent();
			DayMagicCircle magic = (DayMagicCircle)parent.findViewById(R.id.magic_circle);
			magic.reloadEvents();
		}	
		// Other views are told to refresh both by broadcast and on the event bus.
		CalActivity.sendRefreshBroadcasts(activity);	
		EventBus.getBus().post(new RefreshEvent(2));  	   
	}
	
	
	
	/**
	 * Completes values with the old row's calendar, zone, organizer, colors, access, availability
	 * and status plus the record's title and location, then inserts a new event. rec true builds
	 * an exception of the old row with no rrule or duration and an originalInstanceTime equal to
	 * the pre-drag start in UTC; rec false copies rrule and duration for a new series.
	 */
	private void fillEventValues(Cursor cursor, ContentValues values, boolean rec) {

		values.put("calendar_id", cursor.getLong(1));							
		values.put("eventTimezone", cursor.getString(9));
		values.put("allDay", 0);
		if (rec) {
			values.putNull("rrule");
			values.putNull("duration");
		}
		else {								
			values.put("rrule", cursor.getString(13));
			values.put("duration", cursor.getString(11));
		}
		values.put("organizer", cursor.getString(2));
		values.put("title", event.title);
		values.put("eventLocation", event.description);
		values.put("description", cursor.getString(5));
		if (cursor.isNull(6))
		values.putNull("eventColor");
		else
			values.put("eventColor", cursor.getInt(6));
		if (cursor.isNull(25))
			values.putNull("eventColor_index");
  		else 
  			values.put("eventColor_index", cursor.getString(25));
		values.put("accessLevel", cursor.getInt(20));
		values.put("availability", cursor.getInt(21));
		values.put("guestsCanModify", 0);
		values.put("guestsCanInviteOthers", 1);
		values.put("guestsCanSeeGuests", 1);
		if (cursor.isNull(28))
			values.putNull("eventStatus");
		else 
			values.put("eventStatus", cursor.getInt(28));
										
		if (rec) {
			values.put("original_id", cursor.getLong(0));
			values.put("original_sync_id", cursor.getString(26));
			values.put("originalInstanceTime", dayPane.startTime + 
						+ (startMinute) * DateUtils.MINUTE_IN_MILLIS - this.event.timeZoneOffset);												
			values.put("originalAllDay", cursor.getInt(12));
		}								
	
		try {	    	    					
		  // Attendees and reminders are copied to the new row, and the record then points at it so
		  // later drags edit the new event. A SecurityException skips all of this silently.
		  Uri newEvent = activity.getContentResolver().insert(Events.CONTENT_URI, values);									
		  long newEventId = Long.valueOf(newEvent.getLastPathSegment());			  
		  copyAttendees(this.event.eventId, newEventId);
		  copyReminders(this.event.eventId, newEventId);    		   
		  this.event.eventId = newEventId;
		} catch (SecurityException ex) {}
	}
	
	
	
	
	/**
	 * Inserts one attendee row for idTo per attendee of idFrom, keeping name, email, relationship,
	 * type and status; _id is read but not copied, so each copy gets a new id.
	 */
	void copyAttendees(long idFrom, long idTo) {
		try {
			ContentResolver cr = activity.getContentResolver();
			Uri xx = Attendees.CONTENT_URI;
			
			String w = "event_id=";
			String selection = w + idFrom;
			String[] p = new String[]{"_id", "attendeeName", "attendeeEmail", "attendeeRelationship", 
	  		  		"attendeeType", "attendeeStatus"};
			
			Cursor att = cr.query(xx, p, selection, null, null);
			
			if (att == null)
				return;
			
			while (att.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put(Attendees.EVENT_ID, idTo);
				values.put(Attendees.ATTENDEE_NAME, att.getString(1));			
				values.put(Attendees.ATTENDEE_EMAIL, att.getString(2));
				values.put(Attendees.ATTENDEE_RELATIONSHIP, att.getInt(3));
				values.put(Attendees.ATTENDEE_TYPE, att.getInt(4));
				values.put(Attendees.ATTENDEE_STATUS, att.getInt(5));
				activity.getContentResolver().insert(Attendees.CONTENT_URI, values);
			} 
			
			att.close();
		} catch (SecurityException ex) {}
	}
		
	
	
	/**
	 * Copies reminders in the same way, keeping minutes and method, read in ascending order of
	 * minutes.
	 */
	void copyReminders(long idFrom, long idTo) {
		try {
			ContentResolver cr = activity.getContentResolver();
			Uri xx = Reminders.CONTENT_URI;
			
			String w = "event_id=";
			String selection = w + idFrom;
			String[] p = new String[]{"_id", "minutes", "method"};
			
			Cursor remi = cr.query(xx, p, selection, null,
	                  "minutes ASC");
			
			if (remi == null)
				return;
			
			while (remi.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put(Reminders.EVENT_ID, idTo);
				values.put(Reminders.MINUTES, remi.getInt(1));
				values.put(Reminders.METHOD, remi.getInt(2));				
				activity.getContentResolver().insert(Reminders.CONTENT_URI, values);
			}
			remi.close();
		} catch (SecurityException ex) {}
	}
	
	
	class CalendarGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onDown(MotionEvent event) {				
			performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			CalActivity.fab.hide();
			EventRecord record = (EventRecord)EventView.this.getTag();
		
			// Double tap opens the editor in mode 7 and a confirmed single tap in mode 0; dfrom is
			// the start as a UTC instant, and request code 3 is what the activity receives back
			// with the result.
			Intent intent = new Intent(activity, EventEditActivity.class);
			intent.putExtra("id", record.eventId);
			intent.putExtra("dfrom", record.begin - record.timeZoneOffset);
			intent.putExtra("mode", 7);
			activity.startActivityForResult(intent, 3);
			activity.overridePendingTransition(R.anim.slide_down, R.anim.fade_out);
			
			return true;
		}
	         
		@Override
	    public boolean onSingleTapConfirmed(MotionEvent event) {
			CalActivity.fab.hide();
			EventRecord record = (EventRecord)EventView.this.getTag();
		
			Intent intent = new Intent(activity, EventEditActivity.class);
			intent.putExtra("id", record.eventId);
			intent.putExtra("dfrom", record.begin - record.timeZoneOffset);
			intent.putExtra("mode", 0);
			activity.startActivityForResult(intent, 3);
			activity.overridePendingTransition(R.anim.slide_down, R.anim.fade_out);
						
			return true;
		}
	    
		@Override
		public void onLongPress(MotionEvent event) {
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			
			// Dragging requires premium; other users are sent to the purchase screen instead.
			if (!LicenseCheckTask.isPremium(activity)) {
				Intent intent = new Intent(activity, PurchaseActivity.class);
				activity.startActivity(intent);
				return;
			}
			
			// Hidden events are not dragged.
			if (EventView.this.event.isHidden) {
				super.onLongPress(event);
				return;
			}
			
			dragging = true;
			dragStartY = EventView.this.getTop() + event.getY();
			
			// Snaps the start down to a 15-minute boundary: a begin 550 minutes after the pane
			// start gives 540, and the end keeps the event's length from that point.
			startMinute = (int)((EventView.this.event.getBegin() - dayPane.startTime) / DateUtils.MINUTE_IN_MILLIS);
			startMinute = startMinute - startMinute % 15;
			endMinute = startMinute + (int)((EventView.this.event.getEnd() - EventView.this.event.getBegin()) / DateUtils.MINUTE_IN_MILLIS);
			// Slots cover the visible hours plus two, four per hour; with hours 8 to 20 that is 56
			// slots, and a 1120 px pane gives 20 px each.
			pixelsPerSlot = dayPane.getHeight() / ((CalActivity.dayEndHour - CalActivity.dayStartHour + 2) * 4);
			
			// Keeps the pane and its ancestors from taking over the moves that follow, so they
			// reach this view.
			dayPane.requestDisallowInterceptTouchEvent(true);
			
			// Half transparency marks the drag; ACTION_UP or ACTION_CANCEL restores full opacity.
			setAlpha(0.5f);
			
			super.onLongPress(event);
		}												
	}
	
}
