package net.torbedex.cal;

/**
 * Bit 1 means read, bit 2 write and bit 4 synced. The default mask of 7 covers all three.
 */
public class CalendarAccess {
	private final int flags;
	private final int accessMask;

	public CalendarAccess(int flags) {
		this.flags = flags;
		accessMask = 7;
	}

	public CalendarAccess(int accessFlags, int accessMask) {
		flags = accessFlags;
		this.accessMask = accessMask;
	}

	boolean canRead() {
		return (flags & 1) != 0;
	}

	boolean isSyncedFlag() {
		return (flags & 4) != 0;
	}

	boolean canWrite() {
		return (flags & 2) != 0;
	}

	public int getAccessMask() {
		return accessMask;
	}
}
