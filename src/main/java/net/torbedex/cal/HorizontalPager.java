/*
 * Pages through full-width child views by scrolling the group itself: onLayout places child i at i
 * times the width, and scrollX picks which child shows. Buttons call moveBy directly. Touches go
 * first through onInterceptTouchEvent, which takes over only a clearly horizontal drag, and then
 * through onTouchEvent, which follows the finger and on release either moves one screen or springs
 * back. Animated moves run on the Scroller and advance frame by frame in computeScroll;
 * currentScreen changes as soon as a move starts.
 */
package net.torbedex.cal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager whose children are full-width screens side by side. Screens wrap round: the
 * next screen after the last is the first. A swipe moves one screen.
 */
public class HorizontalPager extends ViewGroup {

    public interface OnScreenSwitchListener {
        /** A move to the given screen starts. */
        void onScreenSwitching(int screen);

        /** A move ended: 0 one screen back, 1 no move, 2 one screen forward. */
        void onScreenSwitched(int change);
    }

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private OnScreenSwitchListener listener;
    private VelocityTracker velocityTracker;
    private int currentScreen;
    private float downX, downY, lastX;
    private boolean dragging;

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        // Four times the system minimum, so only a fast fling turns the page; the value is in
        // pixels per second, the unit that computeCurrentVelocity(1000) produces.
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        this.listener = listener;
    }

    /** Shows the screen at once, without telling the listener. */
    public void setCurrentScreen(int screen) {
        scroller.forceFinished(true);
        // Clamped to the valid range; with no children, min gives -1 and max lifts it to 0.
        currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scrollTo(currentScreen * getWidth(), 0);
    }

    public void scrollToNextScreen() {
        moveBy(1);
    }

    public void scrollToPreviousScreen() {
        moveBy(-1);
    }

    private void moveBy(int step) {
        int count = getChildCount();
        if (count == 0) return;
        // Adding count before the modulo keeps the result non-negative: with 3 screens, moving
        // back from 0 gives (0 - 1 + 3) % 3 = 2.
        int target = (currentScreen + step + count) % count;
        if (listener != null) listener.onScreenSwitching(target);
        // Equal only when no wrap happened: going from 1 to 2 of 3 animates over 300 ms, but going
        // from 2 to 0 does not match 3 and jumps. With a single child the target is always 0, so
        // the jump branch runs.
        if (target == currentScreen + step) {
            scroller.startScroll(getScrollX(), 0, target * getWidth() - getScrollX(), 0, 300);
        } else {
            // Wrapping round jumps straight to the other end.
            scroller.forceFinished(true);
            scrollTo(target * getWidth(), 0);
        }
        currentScreen = target;
        invalidate();
        // Reported right after the scroll starts, before the animation finishes; step is 1 or -1
        // here, giving 2 or 0.
        if (listener != null) listener.onScreenSwitched(step + 1);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        if (changed && scroller.isFinished()) scrollTo(currentScreen * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // Takes over only when horizontal travel passes the slop and beats vertical
                // travel, so taps and vertical scrolls stay with the children.
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    // Restarting from here keeps the first scrollBy from jumping by the slop
                    // distance.
                    lastX = ev.getX();
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                downX = lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                scrollBy((int) (lastX - ev.getX()), 0);
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                float moved = ev.getX() - downX;
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                // Moving past a third of the width, or flinging fast, turns the page, and a
                // leftward move is negative. For example, with a width of 1080 the threshold is
                // -360, so a 400 px drag to the left moves forward.
                if (moved < -getWidth() / 3 || velocity < -minFlingVelocity) {
                    moveBy(1);
                } else if (moved > getWidth() / 3 || velocity > minFlingVelocity) {
                    moveBy(-1);
                } else {
                    // Otherwise springs back to the current screen over 200 ms, without telling
                    // the listener.
                    scroller.startScroll(getScrollX(), 0, currentScreen * getWidth() - getScrollX(), 0, 200);
                    invalidate();
                }
                break;
        }
        return true;
    }
}
