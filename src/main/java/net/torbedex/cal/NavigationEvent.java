/*
 * Carries a page step and a view-mode bitmask. Each check tests one bit, so a mode with several
 * bits set, such as 3, answers true for both day and month.
 */
package net.torbedex.cal;

/**
 * Asks the visible view to move one page: direction -1 back, +1 forward. viewMode is the view it
 * is meant for (1 day, 2 month, 4 week), as CalActivity.viewMode holds it.
 */
public class NavigationEvent {
	private final int direction;
	private final int viewMode;

	public NavigationEvent(int direction, int viewMode) {
		this.direction = direction;
		this.viewMode = viewMode;
	}

	public boolean isDayView() {
		return (viewMode & 1) != 0;
	}

	public boolean isMonthView() {
		return (viewMode & 2) != 0;
	}

	public boolean isWeekView() {
		return (viewMode & 4) != 0;
	}

	public int getDirection() {
		return direction;
	}
}
