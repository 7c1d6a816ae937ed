/*
 * A LinearLayout that can cap its own height and turns a long press into a new-event request for
 * the column under the finger. onMeasure clamps the incoming height to maxHeight, when one is set,
 * and mirrors it into the layout params. On a long press, the GestureListener picks a child by
 * equal-width column and opens EventEditActivity with the Long that child holds as its tag.
 */
package net.torbedex.cal.SpecialViews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.EventEditActivity;
import net.torbedex.cal.R;

public class LinearLayoutMaxHeight extends LinearLayout {

    /**
     * -1 means no cap; it is also the initial maxHeight.
     */
    public static int unsetHeight = -1;
    private final GestureDetectorCompat gestureDetector;
    private final Paint paint = new Paint();
    private final Context context;
    private int maxHeight = unsetHeight;

    public LinearLayoutMaxHeight(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        gestureDetector = new GestureDetectorCompat(context, new GestureListener());
        paint.setStrokeWidth(CalActivity.density);
        paint.setColor(CalActivity.hintTextColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int h = MeasureSpec.getSize(heightMeasureSpec);
            // Example: an incoming size of 900 with maxHeight 600 gives an AT_MOST spec of 600.
            if (maxHeight != unsetHeight && (h > maxHeight)) {
                h = maxHeight;
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
            // getLayoutParams may be null before the view is attached. The catch logs this, and
            // finally still measures, using the spec already built on the previous line.
            getLayoutParams().height = h;
        } catch (Exception ignored) {
            Log.e("LinearLayoutMaxHeight", "Error forcing height");
        } finally {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


    public void setMaxHeight(final int MaxHeight) {
        this.maxHeight = MaxHeight;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector, and this view consumes the touch only when the
        // detector reports it handled.
        return gestureDetector.onTouchEvent(event);
    }


    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claim the gesture so the following events reach the detector.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            // Columns are equal slices of the width: 5 when CalActivity.fiveDayWeek is set,
            // otherwise 7. Example: width 700 with 7 columns gives 100 px each, so x = 350 selects
            // child 3.
            int clickedElem = (int) e.getX() / (LinearLayoutMaxHeight.this.getWidth() / (CalActivity.fiveDayWeek ? 5 : 7));
            View child = LinearLayoutMaxHeight.this.getChildAt(clickedElem);
            // The computed column can exceed the child count (for example, with fewer children
            // than columns), and getChildAt then returns null.
            if (child != null) {
                // Children without a Long tag are ignored, so only tagged day cells start an
                // event.
                Long dfrom = (Long) child.getTag();
                if (dfrom != null) {
                    Intent intent = new Intent(context, EventEditActivity.class);
                    intent.putExtra("id", (long) -1);
                    intent.putExtra("dfrom", dfrom);
                    intent.putExtra("mode", 6);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_down, R.anim.fade_out);
                }
            }
        }
    }


}
