/*
 * Immutable value for one event instance: its id and begin time, the text shown and the background
 * and text colours its row is drawn with.
 */
package net.torbedex.cal;

/** One row of the month view's day popup: the event instance and how its row is drawn. */
public class DayEntry {
	public final long id;
	public final long begin;
	public final CharSequence text;
	public final int backgroundColor;
	public final int textColor;

	public DayEntry(long id, long begin, CharSequence text, int backgroundColor, int textColor) {
		this.id = id;
		this.begin = begin;
		this.text = text;
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
	}
}
