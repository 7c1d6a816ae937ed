/*
 * DrawerLayout that records whether a child asked it not to intercept touches, and for events with
 * more than one pointer lifts that request during the dispatch, then sets it again.
 */
package net.torbedex.cal.Utils;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyDrawerLayout extends DrawerLayout {

    // Handle 2-finger pinch/stretch

    private boolean interceptDisallowed = false;

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.interceptDisallowed = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            // The calls go through the override, so the field and the parent views also see false,
            // then true again.
            if(ev.getPointerCount() > 1 && interceptDisallowed) {
                requestDisallowInterceptTouchEvent(false);
                result = super.dispatchTouchEvent(ev);
                requestDisallowInterceptTouchEvent(true);
            }
            else
                result = super.dispatchTouchEvent(ev);
        } catch(Exception e) {
            // Any exception from dispatch is swallowed and the event reported as not handled.
            result = false;
        }
        return result;
    }
}
