/*
 * Parcelable holder for one event attachment, so it can travel in Bundles such as the "attach"
 * array of EventDetails.toBundle. Only the MIME type and URI have setters; the other fields get
 * values only from the parcel constructor.
 */
package net.torbedex.cal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file attached to an event: its MIME type and URI, or inline data when the URI is empty, and
 * the name, size and file name shown for it.
 */
public class Attachment implements Parcelable {
	private String mimeType;
	private String uri;
	private String data;
	private String name;
	private String size;
	private String filename;
	private boolean dropbox;

	public Attachment() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
	 * every later value.
	 */
	private Attachment(Parcel in) {
		mimeType = in.readString();
		uri = in.readString();
		data = in.readString();
		name = in.readString();
		size = in.readString();
		filename = in.readString();
		// The boolean travels as an int: 1 for true, 0 for false, and any non-zero reads back as
		// true.
		dropbox = in.readInt() != 0;
	}

	public String getMimeType() { return mimeType; }
	public void setMimeType(String mimeType) { this.mimeType = mimeType; }
	public String getUri() { return uri; }
	public void setUri(String uri) { this.uri = uri; }
	public String getData() { return data; }
	public String getName() { return name; }
	public String getSize() { return size; }
	public String getFilename() { return filename; }
	public boolean getDropbox() { return dropbox; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mimeType);
		out.writeString(uri);
		out.writeString(data);
		out.writeString(name);
		out.writeString(size);
		out.writeString(filename);
		out.writeInt(dropbox ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
		public Attachment createFromParcel(Parcel in) {
			return new Attachment(in);
		}

		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
	};
}
