/*
 * MultiAutoCompleteTextView whose constructors remove the auto-complete flag from the input type
 * the superclass set up.
 */
package net.torbedex.cal.Utils;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class AutoCorrectMultiAutoCompleteTextView  extends MultiAutoCompleteTextView {


    public AutoCorrectMultiAutoCompleteTextView(Context context) {
        super(context);
        disableAutoCorrect();
    }

    public AutoCorrectMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableAutoCorrect();
    }

    /**
     * Clears the auto-complete flag from the current input type.
     */
    void disableAutoCorrect() {

        int currentInputType = getInputType();

        // x & (x ^ F) equals x without F: if x has F, x ^ F drops it; otherwise the AND removes
        // the F that XOR added.
        setInputType(currentInputType & (currentInputType ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE));
    }
}
