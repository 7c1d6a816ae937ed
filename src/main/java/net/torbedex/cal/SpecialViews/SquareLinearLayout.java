/*
 * A LinearLayout that always measures as an exact square whose side is the smaller of the two
 * available sizes.
 */
package net.torbedex.cal.SpecialViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {

    public SquareLinearLayout(Context context) {
        super(context);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthWithoutPadding = MeasureSpec.getSize(widthMeasureSpec);
        int heightWithoutPadding = MeasureSpec.getSize(heightMeasureSpec);

        // if the width is larger than the height, adjust accordingly

        if (widthWithoutPadding > heightWithoutPadding) {
            widthWithoutPadding = heightWithoutPadding;
        } else {
            heightWithoutPadding = widthWithoutPadding;
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthWithoutPadding, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightWithoutPadding, MeasureSpec.EXACTLY)
        );
    }
}
