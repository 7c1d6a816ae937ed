/*
 * Parcelable holder for a reminder's id, minutes and method, written as one long followed by two
 * ints. writeToParcel and readFromParcel must keep the same order, or fields receive each other's
 * values.
 */
package net.torbedex.cal;

import android.os.Parcel;
import android.os.Parcelable;

public class Reminder implements Parcelable {
	long id;
	int minutes;
	int method;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeInt(minutes);
		out.writeInt(method);
	}


	public static final Parcelable.Creator<Reminder> CREATOR = new Parcelable.Creator<Reminder>() {
		@Override
		public Reminder createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		@Override
		public Reminder[] newArray(int size) {
			return createArray(size);
		}

		public Reminder[] createArray(int size) {
			return new Reminder[size];
		}

		// Builds a new Reminder with default field values before filling them, since the class has
		// only the implicit constructor.
		public Reminder readFromParcel(Parcel input) {
			Reminder r = new Reminder();
			// Fields are read in the order they were written: id, minutes, method.
			r.id = input.readLong();
			r.minutes = input.readInt();
			r.method = input.readInt();
			return r;
		}
	};
}
