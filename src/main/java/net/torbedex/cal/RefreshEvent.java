/*
 * Stores the bitmask unchanged and answers one bit per query, so one event can target several
 * views; for example, 6 reloads the month and week views.
 */
package net.torbedex.cal;

/**
 * Asks views to reload. Bit 1 is the day view, 2 the month view, 4 the week view and 16 the
 * current view, which CalActivity turns into its own viewMode.
 */
public class RefreshEvent {

	// For a boolean flag, flags & flag == flag.  In an example,
	// 1 & 2 == 0, but 3 & 2 == 2.
	private final int flags;
	
	/**
	 * Constructor sets up the data for the object
	 * @param flagSet is the set of bit flags
	 */
	public RefreshEvent (int flagSet) {
		flags = flagSet;
	}

	/**
	 * Each check tests one bit. Example: 21 is binary 10101, so day, week and current view are
	 * true and month is false.
	 */
	public boolean isDayView() {
		return ((flags & 1) != 0);
	}
	
	public boolean isWeekView() {
		return ((flags & 4) != 0);
	}
	
	public boolean isMonthView() {
		return ((flags & 2) != 0);
	}
	
	/**
	 * Bit 16 is independent of the others: 16 alone leaves the day, month and week checks false.
	 */
	public boolean isCurrentView() {
		return ((flags & 16) != 0);
	}
	
}
