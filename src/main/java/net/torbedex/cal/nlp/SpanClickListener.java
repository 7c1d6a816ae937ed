/*
 * Callback that nlpEditText invokes with the field of a tapped ParseSpan.
 */
package net.torbedex.cal.nlp;

public interface SpanClickListener {
	
	public void onSpanClick(EventField field);
	
}
