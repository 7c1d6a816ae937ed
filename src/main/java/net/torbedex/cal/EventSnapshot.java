/*
 * Stores an event's details plus its id, calendar id, colors, attendance and team, board and list
 * names in one Bundle. Later it tells whether a fresh set of these values still matches what was
 * stored.
 */
package net.torbedex.cal;

import android.os.Bundle;
import android.text.TextUtils;

public class EventSnapshot {
	Bundle extras;

	public EventSnapshot(EventDetails e, long id, long calendarId, int color, int colorKey, int fbAttendance,
			String teamName, String boardName, String listName) {
		extras = e.toBundle();
		extras.putLong("id", id);
		extras.putLong("calid", calendarId);
		extras.putInt("color", color);
		extras.putInt("colorkey", colorKey);
		extras.putInt("fbattendance", fbAttendance);
		extras.putString("tteam", teamName);
		extras.putString("tboard", boardName);
		extras.putString("tlist", listName);
	}

	public boolean matches(EventDetails e, long id, long calendarId, int color, int colorKey, int fbAttendance,
	                       String teamName, String boardName, String listName) {
		// The cheap field checks run first, so the Bundle is turned back into EventDetails only
		// when all of them agree. TextUtils.equals treats two null names as equal.
		if (id != extras.getLong("id") || calendarId != extras.getLong("calid")
				|| color != extras.getInt("color") || colorKey != extras.getInt("colorkey")
					|| extras.getInt("fbattendance") != fbAttendance
					|| !TextUtils.equals(extras.getString("tteam"), teamName)
					|| !TextUtils.equals(extras.getString("tboard"), boardName)
					|| !TextUtils.equals(extras.getString("tlist"), listName))
			return false;

		EventDetails bEvent = new EventDetails(extras);
		return bEvent.isSameAs(e);

	}
}
