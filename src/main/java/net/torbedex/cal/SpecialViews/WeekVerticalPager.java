/*
 * A VerticalPager subtype with no behaviour of its own; its constructors only pass their arguments
 * on, allowing creation from code or from XML.
 */
package net.torbedex.cal.SpecialViews;

import android.content.Context;
import android.util.AttributeSet;

import net.torbedex.cal.VerticalPager;

public class WeekVerticalPager extends VerticalPager {
    public WeekVerticalPager(Context context) {
        super(context);
    }

    public WeekVerticalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
