/*
 * Image span shown in the text and tagged with its EventField; nlpEditText calls the subclass's
 * applyEdit when the span is tapped.
 */
package net.torbedex.cal.nlp;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.style.ImageSpan;

public abstract class ParseSpan extends ImageSpan {
	
	private EventField field;
	
	public ParseSpan(Drawable drawable, int verticalAlignment, EventField field) {
		super(drawable, verticalAlignment);
		this.field = field;
	}

	public EventField getField() {
		return field;
	}

	public abstract void applyEdit(Editable eText);
	
}
