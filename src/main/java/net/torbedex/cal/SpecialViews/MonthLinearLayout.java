/*
 * A LinearLayout that, when CalActivity.fixedMonthAspect is set, measures itself at an exact size
 * derived from the available space, and otherwise measures normally.
 */
package net.torbedex.cal.SpecialViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import net.torbedex.cal.CalActivity;

public class MonthLinearLayout extends LinearLayout {


    public MonthLinearLayout(Context context) {
        super(context);
    }


    public MonthLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public MonthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (CalActivity.fixedMonthAspect) {
            int widthWithoutPadding = MeasureSpec.getSize(widthMeasureSpec);
            int heightWithoutPadding = MeasureSpec.getSize(heightMeasureSpec);

            // if the width is larger than the height, adjust accordingly

            if (widthWithoutPadding > heightWithoutPadding) {
                widthWithoutPadding = heightWithoutPadding;
            } else {
                heightWithoutPadding = (int) (widthWithoutPadding * 0.85);
            }

            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(widthWithoutPadding, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightWithoutPadding, MeasureSpec.EXACTLY)
            );
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
