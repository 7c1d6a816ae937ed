/*
 * Holds an editable copy of an event: its times, text fields, recurrence and lists of reminders,
 * attendees and attachments. The load methods fill the lists from CalendarContract tables for one
 * event id, and the save methods compare the lists with the stored rows and issue updates, deletes
 * and inserts, removing matched items from the list as they go. toBundle and fromBundle carry the
 * whole copy through Intents and saved state under fixed keys, and isSameAs compares two copies to
 * tell whether anything was edited. Provider calls swallow SecurityException, so without calendar
 * permission loads leave lists empty and saves stop silently.
 */
package net.torbedex.cal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;

import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.recurrence.RecurrenceRule;

/**
 * In-memory copy of a calendar event, with its reminders, attendees and attachments, moved between
 * the calendar provider and Bundles. startTime starts at -1 and endTime at 0.
 */
public class EventDetails {
	/**
	 * -1 marks a copy whose start was never set; fromBundle overwrites it, with 0 when "dfrom" is
	 * missing.
	 */
	public long startTime = -1, endTime;
	public String timeZone;
	public String title, location;
	public boolean allDay;
	/**
	 * null means no recurrence; toBundle and isSameAs handle the rule through its toString text.
	 */
	public RecurrenceRule recurrence;
	public String note;
	public int accessLevel, busyStatus;
	public String organizer;
	public int selfStatus;
	/**
	 * fromBundle replaces these lists rather than clearing them, so a list reference taken earlier
	 * keeps the old items.
	 */
	public ArrayList<Reminder> reminders = new ArrayList<Reminder>();
	public ArrayList<Attendee> attendees = new ArrayList<Attendee>();
	public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	public long originalTime;

	public EventDetails() {
	}

	public EventDetails(Bundle extras) {
		fromBundle(extras);
	}

	/**
	 * Replaces the attendee list with the provider's rows for eventId. The list is cleared first,
	 * so a SecurityException leaves it empty or partly filled.
	 */
	public void loadAttendees(Context ctx, long eventId) {
		attendees.clear();
		try {
			ContentResolver cr = ctx.getContentResolver();
			Cursor cursor = cr.query(Attendees.CONTENT_URI,
					new String[] { Attendees._ID, Attendees.ATTENDEE_NAME,
							Attendees.ATTENDEE_EMAIL,
							Attendees.ATTENDEE_RELATIONSHIP,
							Attendees.ATTENDEE_TYPE, Attendees.ATTENDEE_STATUS },
					Attendees.EVENT_ID + "=" + eventId, null, null);

			if (cursor != null) {
				// A cursor with no rows leaves the list empty and is still closed.
				if (cursor.moveToFirst()) {
					do {
						Attendee a = new Attendee();

						// Columns are read by projection position, so the projection order above
						// and these indexes must change together.
						a.id = cursor.getLong(0);
						a.name = cursor.getString(1);
						a.email = cursor.getString(2);
						// Email is never null after loading; it feeds the contact photo lookup and
						// the email comparison in isSameAs.
						if (a.email == null)
							a.email = "";
						a.relationship = cursor.getInt(3);
						a.type = cursor.getInt(4);
						a.status = cursor.getInt(5);
						// This runs one contacts query per attendee.
						a.photo = loadContactPhoto(ctx, a.email);
						attendees.add(a);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}

		} catch (SecurityException e) {
		}
	}

	public void refreshAttendeePhotos(Context context) {
		for (Attendee a : attendees) {
			// Photos are fetched again by email, since parcelling an Attendee drops them.
			a.photo = loadContactPhoto(context, a.email);
		}
	}

	/**
	 * Syncs the provider rows for eventId to the in-memory list. Rows matched by id are updated
	 * when name, email or status differ. Unmatched rows are deleted. List entries that no row
	 * matched are inserted. Matched entries are removed from the list, so afterwards it holds only
	 * the inserted ones.
	 */
	public void saveAttendees(Context ctx, long eventId) {
		// Because matched attendees are removed from the list, compare or bundle this copy before
		// calling save.
		try {

			ContentResolver cr = ctx.getContentResolver();

			Cursor cursor = cr.query(Attendees.CONTENT_URI,
					new String[] { Attendees._ID, Attendees.ATTENDEE_NAME,
							Attendees.ATTENDEE_EMAIL,
							Attendees.ATTENDEE_RELATIONSHIP,
							Attendees.ATTENDEE_TYPE, Attendees.ATTENDEE_STATUS },
					Attendees.EVENT_ID + "=" + eventId, null, null);

			ContentValues values = new ContentValues();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						long attId = cursor.getLong(0);
						String name = cursor.getString(1);
						// Names read from the provider are normalized to "" before comparing.
						if (name == null)
							name = "";
						String email = cursor.getString(2);
						// Columns 3 and 4 are fetched but not compared, so a change only to
						// relationship or type does not trigger an update.
						int status = cursor.getInt(5);

						boolean found = false;
						for (int i = 0; i < attendees.size(); i++) {
							Attendee a = attendees.get(i);
							// Matching is by provider _ID only; an attendee built with new
							// Attendee() keeps id 0 until it is set.
							if (a.id == attId) {
								found = true;
								// Because the stored name was turned from null into "", an
								// in-memory "" counts as unchanged, while an in-memory null
								// against a stored "" does not.
								if (!(TextUtils.equals(name, a.name) && TextUtils
										.equals(email, a.email) && status == a.status)) {
									String where = Attendees._ID + "=" + attId;
									
									values.put(Attendees.ATTENDEE_NAME, a.name);
									values.put(Attendees.ATTENDEE_EMAIL,
											a.email);
									values.put(Attendees.ATTENDEE_RELATIONSHIP,
											a.relationship);
									values.put(Attendees.ATTENDEE_TYPE, a.type);
									values.put(Attendees.ATTENDEE_STATUS,
											a.status);

									ctx.getContentResolver().update(
											Attendees.CONTENT_URI, values,
											where, null);
									// Cleared so this update's keys don't carry into the next
									// update or into the inserts.
									values.clear();
								}
								// The loop breaks right after removing, so the shifted indexes are
								// never read.
								attendees.remove(i);
								break;
							}
						}
						// A stored row with no list entry of the same id is deleted.
						if (!found) {
							String where = "Attendees._id=" + attId;
							ctx.getContentResolver().delete(
									Attendees.CONTENT_URI, where, null);
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}

			for (Attendee a : attendees) {
				// Every key is overwritten on each pass, so reusing values across inserts carries
				// nothing over.
				values.put(Attendees.EVENT_ID, eventId);
				values.put(Attendees.ATTENDEE_NAME, a.name);
				values.put(Attendees.ATTENDEE_EMAIL, a.email);
				values.put(Attendees.ATTENDEE_RELATIONSHIP, a.relationship);
				values.put(Attendees.ATTENDEE_TYPE, a.type);
				values.put(Attendees.ATTENDEE_STATUS, a.status);

				ctx.getContentResolver().insert(Attendees.CONTENT_URI, values);

			}
		} catch (SecurityException e) {
		}
	}

	/**
	 * Loads at most allowedReminderCount reminders, smallest MINUTES first. A count of 0 loads
	 * none, and a negative or above-5 count is treated as 5.
	 */
	public void loadReminders(Context ctx, long eventId,
			int allowedReminderCount) {
		reminders.clear();
		if (allowedReminderCount == 0) {
			return;
		}

		if (allowedReminderCount < 0 || allowedReminderCount > 5) {
			allowedReminderCount = 5;
		}
		try {

			ContentResolver cr = ctx.getContentResolver();

			// Sorting ascending makes the cap keep the smallest offsets: rows of 60, 10 and 30
			// minutes with a cap of 2 load 10 and 30.
			Cursor c = cr.query(Reminders.CONTENT_URI, new String[] {
					Reminders._ID, Reminders.MINUTES, Reminders.METHOD },
					Reminders.EVENT_ID + "=" + eventId, null,
					Reminders.MINUTES + " ASC");
			if (c != null) {
				if (c.moveToFirst()) {
					do {

						Reminder r = new Reminder();
						// id holds the row _ID, minutes the MINUTES column and method the METHOD
						// column. saveReminders writes them back with the same mapping.
						r.id = c.getLong(0);
						r.minutes = c.getInt(1);
						r.method = c.getInt(2);

						// A METHOD of 0 (Reminders.METHOD_DEFAULT) is kept in memory as
						// METHOD_ALERT.
						if (r.method == 0)
							r.method = Reminders.METHOD_ALERT;

						reminders.add(r);

					} while (c.moveToNext()
							&& reminders.size() < allowedReminderCount);
				}

				if (c != null) {
					c.close();
				}
			}
		} catch (SecurityException e) {
		}
	}

	/**
	 * Uses the same match, update, delete and insert sync as saveAttendees, keyed on the row _ID
	 * held in id. Matched reminders are removed from the list.
	 */
	public void saveReminders(Context ctx, long eventId,
			int allowedReminderCount) {
		// With 0 allowed, only the in-memory list is cleared and stored reminder rows are left as
		// they are.
		if (allowedReminderCount == 0) {
			// no reminders allowed
			reminders.clear();
		} else {

			// Trims from the end: five reminders with a cap of 3 lose the last two before the
			// sync, so those are deleted from the provider if stored.
			if (reminders.size() > allowedReminderCount) {
				while (reminders.size() > allowedReminderCount) {
					reminders.remove(allowedReminderCount);
				}
			}

			try {
				ContentValues values = new ContentValues();
				ContentResolver cr = ctx.getContentResolver();

				// No sort order here, since rows are matched by _ID rather than by position.
				Cursor cursor = cr.query(Reminders.CONTENT_URI, new String[] {
						Reminders._ID, Reminders.MINUTES, Reminders.METHOD },
						Reminders.EVENT_ID + "=" + eventId, null, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							long rid = cursor.getLong(0);

							int remMinutes = cursor.getInt(1);
							int remMethod = cursor.getInt(2);

							boolean found = false;
							for (int i = 0; i < reminders.size(); i++) {
								Reminder rem = reminders.get(i);

								if (rem.id == rid) { // key identical -
															// rem exists

									found = true;
									// Only MINUTES and METHOD are compared and written; the event
									// id of a stored row is never changed.
									if (!(rem.minutes == remMinutes && rem.method == remMethod)) { // rem needs updating - something is different

										String where = Reminders._ID + "="
												+ rid;

										values.put(Reminders.MINUTES,
												rem.minutes);
										values.put(Reminders.METHOD,
												rem.method);

										ctx.getContentResolver().update(
												Reminders.CONTENT_URI, values,
												where, null);
										values.clear();
									}

									reminders.remove(i);
									break;
								}
							}

							// Stored reminders with no list entry of the same id are deleted.
							if (!found) {
								String where = Reminders._ID + "=" + rid;
								ctx.getContentResolver().delete(
										Reminders.CONTENT_URI, where, null);
							}

						} while (cursor.moveToNext());
					}
					cursor.close();
				}

				// Only reminders that matched no stored row remain, and each is inserted under
				// eventId.
				for (Reminder r : reminders) {
					values.put(Reminders.EVENT_ID, eventId);
					values.put(Reminders.MINUTES, r.minutes);
					values.put(Reminders.METHOD, r.method);

					ctx.getContentResolver().insert(Reminders.CONTENT_URI,
							values);

				}
			} catch (SecurityException e) {
			}

		}
	}

	/**
	 * Looks up the first contact with this email and loads its photo through ColorUtils.getContactPhoto.
	 * Returns null when there is no match, no cursor or any exception.
	 */
	public Bitmap loadContactPhoto(Context ctx, String email) {
		try {
			// Uri.encode keeps characters such as '@' and '+' in the email from breaking the path
			// segment.
			Uri emUri = Uri
					.withAppendedPath(
							ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
							Uri.encode(email));

			ContentResolver cr = ctx.getContentResolver();
			// Only PHOTO_ID is fetched, and only the first matching contact is used.
			Cursor emailCursor = cr.query(emUri,
					new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO_ID },
					null, null, null);

			if (emailCursor != null) {
				Bitmap photo = null;
				if (emailCursor.moveToFirst()) {
					int photoId = emailCursor
							.getInt(emailCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_ID));
					photo = ColorUtils.getContactPhoto(photoId, ctx);
				}

				emailCursor.close();
				return photo;
			}
			return null;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Keys here must match fromBundle. rrule is written only when there is a recurrence. The three
	 * arrays are always written, possibly empty, because fromBundle iterates them without a null
	 * check.
	 */
	public Bundle toBundle() {
		Bundle e = new Bundle();

		e.putLong("dfrom", startTime);
		e.putLong("dto", endTime);
		e.putString("title", title);
		e.putString("loc", location);
		e.putBoolean("allday", allDay);
		if (recurrence != null)
			e.putString("rrule", recurrence.toString());
		e.putString("tz", timeZone);
		e.putString("note", note);
		e.putInt("acc", accessLevel);
		e.putInt("busy", busyStatus);
		e.putString("organizer", organizer);
		e.putInt("selfstatus", selfStatus);
		// Typed arrays are written so fromBundle can cast each element back to its class.
		Reminder[] remArr = new Reminder[reminders.size()];
		remArr = reminders.toArray(remArr);
		e.putParcelableArray("rem", remArr);
		Attendee[] attArr = new Attendee[attendees.size()];
		attArr = attendees.toArray(attArr);
		e.putParcelableArray("att", attArr);
		Attachment[] attachArr = new Attachment[attachments.size()];
		e.putParcelableArray("attach", attachments.toArray(attachArr));
		e.putLong("originalTime", originalTime);
		return e;
	}

	/**
	 * Missing numeric keys read as 0, and a missing rrule leaves no recurrence. title and location
	 * become "" when absent, while note and organizer stay null. The lists are rebuilt, not
	 * appended to.
	 */
	public void fromBundle(Bundle e) {
		// Every field is assigned here, so a copy filled earlier keeps nothing from before.
		allDay = e.getBoolean("allday");
		startTime = e.getLong("dfrom");
		endTime = e.getLong("dto");
		timeZone = e.getString("tz");
		title = e.getString("title");
		if (title == null)
			title = "";
		location = e.getString("loc");
		if (location == null)
			location = "";
		// The rule is rebuilt by parsing the toString text toBundle wrote, so parse must accept
		// everything toString produces for the round trip to hold.
		String rRule = e.getString("rrule");
		if (rRule != null) {
			recurrence = new RecurrenceRule();
			recurrence.parse(rRule);
		} else
			recurrence = null;
		note = e.getString("note");
		accessLevel = e.getInt("acc");
		busyStatus = e.getInt("busy");
		organizer = e.getString("organizer");
		selfStatus = e.getInt("selfstatus");
		Parcelable[] remArr = e.getParcelableArray("rem");
		reminders = new ArrayList<Reminder>();
		// A missing array key makes these loops throw, so every Bundle passed here must come from
		// toBundle or carry all three arrays.
		for (Parcelable parcelable : remArr) {
			reminders.add((Reminder) parcelable);
		}
		Parcelable[] attArr = e.getParcelableArray("att");
		attendees = new ArrayList<Attendee>();
		for (Parcelable parcelable : attArr) {
			attendees.add((Attendee) parcelable);
		}
		Parcelable[] attachArr = e.getParcelableArray("attach");
		attachments = new ArrayList<Attachment>();
		for (Parcelable parcelable : attachArr) {
			attachments.add((Attachment) parcelable);
		}
		originalTime = e.getLong("originalTime");
	}

	/**
	 * Field-by-field equality used to detect edits. Reminders, attendees and attachments are
	 * compared in list order, so the same items reordered count as different. Attendees are
	 * compared by email only.
	 */
	public boolean isSameAs(EventDetails e) {
		// selfStatus is not compared, so a change only to it counts as no edit.
		if (allDay != e.allDay || startTime != e.startTime || endTime != e.endTime
			|| accessLevel != e.accessLevel || busyStatus != e.busyStatus
				|| originalTime != e.originalTime)
			return false;

		if (!(TextUtils.equals(timeZone, e.timeZone) && TextUtils.equals(title, e.title)
				&& TextUtils.equals(location, e.location) && TextUtils
					.equals(note, e.note))) {
			return false;
		}

		// Exactly one side without a recurrence means different; both null passes on.
		if ((recurrence == null) != (e.recurrence == null))
			return false;
		if (recurrence != null && e.recurrence != null) {
			// Rules are compared by their text, so two rules that print the same count as equal.
			if (!TextUtils.equals(recurrence.toString(), e.recurrence.toString()))
				return false;
		}
		if (!TextUtils.equals(organizer, e.organizer))
			return false;

		if (reminders.size() != e.reminders.size())
			return false;
		for (int i = 0; i < reminders.size(); i++) {
			// Reminder ids are not compared, so a reminder reloaded under a new id with the same
			// minutes and method counts as unchanged.
			if (reminders.get(i).method != e.reminders.get(i).method
					|| reminders.get(i).minutes != e.reminders.get(i).minutes)
				return false;
		}

		if (attendees.size() != e.attendees.size())
			return false;
		for (int i = 0; i < attendees.size(); i++) {
			if (!TextUtils.equals(attendees.get(i).email,
					e.attendees.get(i).email)) {
				return false;
			}
		}
		
		if(attachments.size() != e.attachments.size())
			 return false;
		for(int i = 0; i<attachments.size(); i++){
			// Data, file name and the dropbox flag are left out: two attachments with equal URI,
			// name, size and MIME type but different inline data count as the same.
			if (!(TextUtils.equals(attachments.get(i).getUri(), e.attachments.get(i).getUri())
					&& TextUtils.equals(attachments.get(i).getName(), e.attachments.get(i).getName())
					&& TextUtils.equals(attachments.get(i).getSize(), e.attachments.get(i).getSize())
					&& TextUtils.equals(attachments.get(i).getMimeType(), e.attachments.get(i).getMimeType()))) return false;
		}

		return true;
	}

}
