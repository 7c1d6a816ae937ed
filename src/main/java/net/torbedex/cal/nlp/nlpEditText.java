/*
 * Text field that maps each touch to a character offset after normal handling, so ParseSpan images
 * in the text act as tap targets; the listener set through setSpanClickedListener receives the
 * tapped span's field.
 */
package net.torbedex.cal.nlp;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.torbedex.cal.Utils.AutoCorrectMultiAutoCompleteTextView;

public class nlpEditText extends AutoCorrectMultiAutoCompleteTextView {

	private SpanClickListener spanClickListener;
	
	public nlpEditText(Context c) {
		super(c);
	}

	public nlpEditText(Context c, AttributeSet a) {
		super(c, a);
	}
	
	public void setSpanClickedListener(SpanClickListener l) {
		spanClickListener = l;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean handled = false;
		
		// Exceptions from the base handler are dropped and count as unhandled, so span detection
		// below still runs.
		try {
			handled = super.onTouchEvent(event);
		} catch (Exception e) {
		}
		
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		// Padding is removed and scroll added so the point is in the layout coordinates that
		// getLineForVertical and getOffsetForHorizontal expect.
		x -= getTotalPaddingLeft();
		y -= getTotalPaddingTop();
		
		x += getScrollX();
		y += getScrollY();
		
		Editable eText = getText();
		Layout layout = getLayout();
		int line = layout.getLineForVertical(y);
		int offset = layout.getOffsetForHorizontal(line, x);
		ParseSpan[] spans = eText.getSpans(offset, offset, ParseSpan.class);
		
		// On a span hit, the lifting finger moves the caret to the tap, lets the first span edit
		// the text, notifies the listener and consumes the event.
		if (spans.length != 0 && event.getAction() == MotionEvent.ACTION_UP) {
			
			setSelection(offset);
			
			spans[0].applyEdit(eText);
			
			if (spanClickListener != null) {
				spanClickListener.onSpanClick(spans[0].getField());
			}
			
			handled = true;
			
		}
		
		return handled;
	}
	
}
