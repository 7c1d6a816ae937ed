/*
 * Holds two bitmasks. views is tested bit by bit, so 5 gives day and week, while pageFlags is
 * returned raw for the receiving view to read.
 */
package net.torbedex.cal;

/**
 * Tells views that CalActivity.currentDate changed. Bit 1 is the day view, 2 the month view and 4
 * the week view; pageFlags say which pages to reload, all three (7) by default.
 */
public class ViewChangeEvent {
	private final int views;
	private final int pageFlags;

	public ViewChangeEvent(int views) {
		this.views = views;
		pageFlags = 7;
	}

	public ViewChangeEvent(int views, int pageFlags) {
		this.views = views;
		this.pageFlags = pageFlags;
	}

	boolean isDayView() {
		return (views & 1) != 0;
	}

	boolean isWeekView() {
		return (views & 4) != 0;
	}

	boolean isMonthView() {
		return (views & 2) != 0;
	}

	public int getPageFlags() {
		return pageFlags;
	}
}
