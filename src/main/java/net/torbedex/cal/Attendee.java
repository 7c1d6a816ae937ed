/*
 * Parcelable attendee record carried in the "att" array of an EventDetails Bundle. The photo is
 * not written to the parcel, so it is null after unparcelling until
 * EventDetails.refreshAttendeePhotos fills it again by email.
 */
package net.torbedex.cal;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One attendee of an event, with the CalendarContract.Attendees values of relationship, type and
 * status. The contact photo is looked up again after a Bundle round trip, so it is not parcelled.
 */
public class Attendee implements Parcelable {
	public long id;
	public String name;
	public String email;
	public int relationship;
	public int type;
	public int status;
	public Bitmap photo;

	public Attendee() {
	}

	/**
	 * Reads in the same order as writeToParcel; the id is a long and the three codes are ints.
	 */
	private Attendee(Parcel in) {
		id = in.readLong();
		name = in.readString();
		email = in.readString();
		relationship = in.readInt();
		type = in.readInt();
		status = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(name);
		out.writeString(email);
		out.writeInt(relationship);
		out.writeInt(type);
		out.writeInt(status);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Attendee> CREATOR = new Creator<Attendee>() {
		public Attendee createFromParcel(Parcel in) {
			return new Attendee(in);
		}

		public Attendee[] newArray(int size) {
			return new Attendee[size];
		}
	};
}
