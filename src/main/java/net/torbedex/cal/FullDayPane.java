/*
 * Holds one day's full-day area and turns a long press on it into opening EventEditActivity for a
 * new entry starting that day. Every touch the pane itself receives goes to a gesture detector.
 * The detector's onDown returns true, so the pane keeps the gesture long enough for the long press
 * to be detected. The day's start comes from the view's Long tag; without a tag, a long press only
 * gives haptic feedback.
 */
package net.torbedex.cal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class FullDayPane extends LinearLayout {
    private final Context context;
    private final GestureDetectorCompat gestureDetector;

    public FullDayPane(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        // The detector reports only down and long-press events through LongPressListener.
        gestureDetector = new GestureDetectorCompat(context, new LongPressListener());
        setHapticFeedbackEnabled(CalActivity.hapticFeedbackEnabled);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result decides whether the pane consumes the event.
        return gestureDetector.onTouchEvent(event);
    }

    class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true claims the gesture, without which later events and onLongPress would
            // not arrive.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            // the tag holds the start of the pane's day in millis
            Long startTime = (Long) getTag();
            // Nothing opens when no tag has been set.
            if (startTime != null) {
                CalActivity.fab.hide();
                Intent intent = new Intent(context,EventEditActivity.class);
                // id -1L, the day start as dfrom and mode 6 are handed to EventEditActivity
                // unchanged.
                intent.putExtra("id", -1L);
                intent.putExtra("dfrom", startTime);
                intent.putExtra("mode", 6);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_down, R.anim.fade_out);
            }
        }
    }
}
