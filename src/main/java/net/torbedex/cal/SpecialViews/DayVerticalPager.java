/*
 * Subclass of VerticalPager that adds no behavior; both constructors only forward to the base
 * class.
 */
package net.torbedex.cal.SpecialViews;

import android.content.Context;
import android.util.AttributeSet;

import net.torbedex.cal.VerticalPager;

public class DayVerticalPager extends VerticalPager {

	public DayVerticalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DayVerticalPager(Context context) {
		super(context);
	}	
}
