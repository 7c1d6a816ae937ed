/*
 * Reads the device calendars from the calendar provider into CalendarInfo records, one per cursor
 * row, filling each field from a column or a fallback value. Each record goes into an optional
 * full list and, when its importance is 500, 600, 700 or 800, into a second list, so both lists
 * share the same instances. parseMethods and parseMethod turn a comma-separated method string into
 * an int that ORs one value per item; loadCalendars uses them for the default and allowed methods.
 */
package net.torbedex.cal;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Reminders;
import android.widget.Toast;

import java.util.ArrayList;

import net.torbedex.cal.SpecialViews.CategoryPickerDialog;

public class CalendarInfo {
	public long calendarId;
	public String displayName;
	public String accountName;
	public String label;
	public String ownerAccount;
	public String timeZone;
	public int color;
	/**
	 * 0 means no index; a nonzero index from the cursor is kept only while it is below
	 * colorsById.length.
	 */
	public int colorIndex;
	/**
	 * Taken from column 6, or 700 when that column is empty; 500, 600, 700 and 800 put the
	 * calendar in the important list.
	 */
	public int importance;
	public int defaultMethods;
	public int allowedMethods;
	public int sortIndex;
	public boolean visible;

	/**
	 * Both lists are cleared first, and calendars may be null so that only importantCalendars is
	 * filled. Returns false after a toast when the query fails or yields no rows; if every row is
	 * skipped it still returns true with empty lists.
	 */
	public static boolean loadCalendars(Context context, ArrayList<CalendarInfo> calendars, ArrayList<CalendarInfo> importantCalendars) {
		boolean success = true;
		importantCalendars.clear();
		if(calendars!=null) calendars.clear();
		Cursor cursor = null;
		try {
			// A missing permission or a bad resolver state is swallowed and leaves cursor null,
			// which the else branch at the end reports.
			cursor = context.getContentResolver().query(Calendars.CONTENT_URI, CalActivity.calendarProjection, null, null, Calendars.CALENDAR_ACCESS_LEVEL + " DESC");
		} catch (IllegalStateException e) {
		} catch (SecurityException e) {
		}
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Rows whose column 8 is zero or negative are dropped before any field is read.
				if (cursor.getInt(8) <= 0)
					continue;
				
				CalendarInfo calendar = new CalendarInfo();
				calendar.calendarId = cursor.getLong(0);
				calendar.displayName = cursor.getString(1);
				calendar.accountName = cursor.getString(2);
				// Fills the static CalActivity.prefs on first use; later rows and other classes
				// reuse that instance.
				if (CalActivity.prefs == null)
					CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// Before Lollipop, a stored preference for this calendar overrides both the owner
				// account and the cursor colour; a stored index of 0 falls back to a colour
				// derived from the account name.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && CalActivity.prefs != null
						&& CalActivity.prefs.contains("36" + calendar.calendarId)) {
					calendar.colorIndex = CalActivity.prefs.getInt("35" + calendar.calendarId, 0);
					calendar.ownerAccount = CalActivity.prefs.getString("36" + calendar.calendarId, "");
					if (calendar.colorIndex == 0)
						calendar.color = CalendarsActivity.getDefaultColor(calendar.accountName);
					else
						calendar.color = CategoryPickerDialog.colorsById[calendar.colorIndex][0];
            	}
				else {
					calendar.ownerAccount = cursor.getString(3);
					
					// The colour is read as a string and parsed, so an empty or non-numeric value
					// becomes 0 instead of throwing.
					if (!cursor.isNull(5) && !cursor.getString(5).isEmpty()) {
						try {
							calendar.color = Integer.parseInt(cursor.getString(5));
						} catch (NumberFormatException e) {
							calendar.color = 0;
						}
					} else {
						calendar.color = 0;
					}
					
					if (!cursor.isNull(15) && !cursor.getString(15).isEmpty()) {
						try {
							calendar.colorIndex = Integer.parseInt(cursor.getString(15));
						} catch (NumberFormatException e) {
							calendar.colorIndex = 0;
						}
						
						// A valid index replaces the parsed colour with the table colour; an index
						// at or beyond the table length is reset to 0 and the parsed colour stays.
						if(calendar.colorIndex > 0)
							if(calendar.colorIndex < CategoryPickerDialog.colorsById.length)
								calendar.color = CategoryPickerDialog.colorsById[calendar.colorIndex][0];
							else
								calendar.colorIndex = 0;
					} else 
						calendar.colorIndex = 0;
				}
				
				// Only a null label falls back to the display name; an empty label is kept.
				calendar.label = cursor.getString(4);
				if (calendar.label == null)
					calendar.label = calendar.displayName;
				// The 700 default is one of the important values, so a calendar without importance
				// lands in both lists.
				if (!cursor.isNull(6) && !cursor.getString(6).isEmpty())
					calendar.importance = cursor.getInt(6);
				else
					calendar.importance = 700;
				if (!cursor.isNull(16) && !cursor.getString(16).isEmpty())
					calendar.sortIndex = cursor.getInt(16);
				else
					calendar.sortIndex = 0;
				if (!cursor.isNull(9) && !cursor.getString(9).isEmpty())
					calendar.timeZone = cursor.getString(9);
				else
					calendar.timeZone = CalActivity.timeZoneId;
				if (!cursor.isNull(10) && !cursor.getString(10).isEmpty())
					calendar.defaultMethods = parseMethods(cursor.getString(10));
				else
					calendar.defaultMethods = 0;
				if (!cursor.isNull(11) && !cursor.getString(11).isEmpty())
					calendar.allowedMethods = parseMethods(cursor.getString(11));
				else
					calendar.allowedMethods = 0;
				// A null visibility counts as visible; any value other than 1 hides the calendar.
				if (cursor.isNull(14))
					calendar.visible = true;
				else
					calendar.visible = (cursor.getInt(14) == 1);
				if (calendars!=null) calendars.add(calendar);
				if (calendar.importance == 500 || calendar.importance == 600 || calendar.importance == 700 || calendar.importance == 800)
					importantCalendars.add(calendar);
			} while (cursor.moveToNext());
			cursor.close();
		} else {
			Toast.makeText(context, R.string.nocal, Toast.LENGTH_LONG).show();
			success = false;
			if (cursor != null) {
				cursor.close();
			}
		}
		return success;
	}

	/**
	 * Splits on commas and ORs the parseMethod result of each piece, including the last piece
	 * after the loop. Example: "1,2" gives (1 << 1) | (1 << 2) = 6; an empty piece, such as one
	 * after a trailing comma, adds 0.
	 */
	public static int parseMethods(CharSequence methodFlagString) {
		String methodString = "";
		int methodFlag = 0;
		for (int ix = 0; ix < methodFlagString.length();) {
			char ch = methodFlagString.charAt(ix++);
			if (ch == ',') {
				methodFlag |= parseMethod(methodString);
				methodString = "";
			} else
				methodString += ch;
		}
		return methodFlag |= parseMethod(methodString);
	}

	/**
	 * Names are matched by substring in the order shown, so a piece containing METHOD_DEFAULT
	 * yields 0 whatever else it holds. Named methods give the Reminders constant itself, a plain
	 * number n gives the bit 1 << n, and anything else yields 0.
	 */
	public static int parseMethod(String methodString) {
		int methodFlag = 0;
		if(methodString.contains("METHOD_DEFAULT"))
			methodFlag = 0;
		else if (methodString.contains("METHOD_ALARM"))
			methodFlag = Reminders.METHOD_ALARM;
		else if (methodString.contains("METHOD_ALERT"))
			methodFlag = Reminders.METHOD_ALERT;
		else if (methodString.contains("METHOD_EMAIL"))
			methodFlag = Reminders.METHOD_EMAIL;
		else
			try {
				// Java uses only the low five bits of an int shift count, so 33 gives the same bit
				// as 1.
				methodFlag = 1 << Integer.valueOf(methodString);
			} catch (NumberFormatException e) {
			}
		return methodFlag;
	}
}
