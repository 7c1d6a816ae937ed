/*
 * Lays out its children as a vertical stack in which each visible child is at least one pager
 * height tall, rounded up to whole pages. It moves between children through touch drags and
 * Scroller animations. Touch interception turns a vertical move past the touch slop into a drag.
 * On release, onTouchEvent picks a target page from the scroll position and fling velocity, and
 * computeScroll plays the animation frame by frame. When an animation ending on page 0 or 2
 * finishes, computeScroll moves the opposite end child next to the reached page, scrolls back to
 * pageHeight and reports the page, so three children act as an endless carousel.
 */
package net.torbedex.cal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A vertical paging container for Views.
 */
public class VerticalPager extends ViewGroup {

    /**
     * Interface for callbacks when a page scroll settles and when the
     * scroll position changes.
     */
    public interface OnPageChangeListener {
        /**
         * Called when a page scroll has settled on its target page.
         *
         * @param page
         *            the target page.
         */
        void onPageSelected(int page);

        /**
         * Called when the current scroll position changes.
         *
         * @param position
         *            the scroll position.
         */
        void onScrollPositionChanged(int position);
    }

    /**
     * Class that determines the scrolling direction.
     */
    private class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Called from onTouchEvent. A true result becomes disallowIntercept, which is passed to
         * the parent so an enclosing container stops intercepting once the gesture is seen to be
         * mainly vertical.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // Return true if we are in a vertical scroll.
            return Math.abs(distanceX) < Math.abs(distanceY);
        }
    }

    /**
     * Parcelable SavedState for the {@link VerticalPager}. This saves
     * the current page of the VerticalPager.
     */
    public static class SavedState extends BaseSavedState {
        /**
         * Required by the Parcelable contract to rebuild a SavedState from the parcel written by
         * writeToParcel.
         */
        @SuppressWarnings({ "UnusedDeclaration", "hiding" })
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        /**
         * The page that is currently displayed.
         */
        int savedPage = -1;

        /**
         * Reads in the same order that writeToParcel writes: superclass state first, then the
         * page.
         */
        private SavedState(Parcel in) {
            super(in);
            savedPage = in.readInt();
        }

        /**
         * Constructor called from {@link VerticalPager#onSaveInstanceState()}
         */
        SavedState(Parcelable state) {
            super(state);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedPage);
        }
    }

    // UI state definitions.
    private static final int DRAG = 1;
    /**
     * dragState is IDLE until a vertical move passes the touch slop or a touch lands during a
     * running animation. It is then DRAG until the touch ends.
     */
    private static final int IDLE = 0;
    // Current page of the vertical stack.
    private int currentPage;

    // Detects the scroll direction.
    private GestureDetector gestureDetector;

    // Drag state variables.
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Set on each ACTION_DOWN, so the current page's long press is cancelled at most once per
     * gesture.
     */
    private boolean longPressPending;
    private int maxFlingVelocity;

    // Height of complete pages.
    private int pageHeight;

    // Total height of all pages.
    private int contentHeight;
    private OnPageChangeListener pageListener = null;
    private boolean pagingEnabled = true;
    /**
     * Once the gesture detector reports a vertical scroll, this stays true until ACTION_UP. It is
     * forwarded to the parent on every touch event.
     */
    private boolean disallowIntercept;
    private int dragState;

    /**
     * Lets onMeasure scroll to currentPage only on the first measure pass, after pageHeight is
     * known.
     */
    private boolean initialScrollPending = true;

    private Scroller scroller;
    /**
     * The page an animation is heading to, or -1 when there is none. computeScroll acts on it when
     * the Scroller finishes and then resets it.
     */
    private int targetPage = -1;

    private int touchSlop;
    private VelocityTracker velocityTracker;
    
    /**
     * Constructor with a default style.
     */
    public VerticalPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disallowIntercept = false;
        dragState = IDLE;
        init(context);
    }

    public VerticalPager(Context context) {
        this(context, null, 0);
    }

    public VerticalPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Touch slop and maximum fling velocity come from ViewConfiguration, so they are already
     * scaled to screen density.
     */
    private void init(Context context) {
        scroller = new Scroller(getContext(), new DecelerateInterpolator());
        currentPage = 0;
        ViewConfiguration config =
            ViewConfiguration.get(getContext());
        touchSlop = config.getScaledTouchSlop();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        gestureDetector = new GestureDetector(context,
                new ScrollDirectionListener());
    }

    /**
     * Gets the page the VerticalPager is currently displaying.
     *
     * @return the current page.
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Sets the page to display. This won't trigger the registered
     * listeners
     * @param page
     * 			the page to set to
     */
    void setCurrentPage(int page) {
        // The page is clamped to the range 0 to getChildCount(). The view jumps there without
        // animation and without calling the listener.
        currentPage = Math.max( 0, Math.min(page, getChildCount()));
        scrollTo(0, getScrollOffsetForPage(currentPage));
        invalidate();
    }
    
    /**
     * @return the height of one page
     */
    public int getPageHeight() {
		return pageHeight;
	}
    
	/**
	 * Adds the heights of the visible children before the page, so with visible children 1000 and
	 * 3000 high, page 2 starts at 4000. GONE children add nothing. The center offset is
	 * subtracted, and it is 0 once onMeasure has made pageHeight equal to the measured height.
	 */
	private int getScrollOffsetForPage(int page) {
		int offset = 0;
		for (int i  = 0; i < page; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE)
				offset += child.getHeight();
		}
		offset -= getCenterOffset();
		return offset;
	}

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame moves to its current position and posts another
        // invalidate, which calls this method again for the next frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (targetPage != -1) {
            // Check if we overscrolled to the first or last page. In that case
            // switch the first/last page.
        	View scrolled = null;
            // The rotation reads getChildAt(2), so it expects at least three children. With
            // children A, B, C, arriving at A (page 0) moves C to index 0, giving C, A, B, so A
            // sits in the middle again with a new page above it.
            switch (targetPage) {
                case 0:
                    scrolled = getChildAt(2);
                    detachViewFromParent(2);
                    attachViewToParent(scrolled, 0,
                            new LayoutParams(LayoutParams.FILL_PARENT,
                                    LayoutParams.FILL_PARENT));
                    layoutPages();
                    requestLayout();
                    break;

                case 2:
                    scrolled = getChildAt(0);
                    detachViewFromParent(0);
                    attachViewToParent(scrolled, 2,
                            new LayoutParams(LayoutParams.FILL_PARENT,
                                    LayoutParams.FILL_PARENT));
                    layoutPages();
                    requestLayout();
                    break;

                default:
                    break;
            }

            // The listener gets the page index that was reached before the indexes are reset, so
            // it can refill the pages that moved.
            if (pageListener != null)
                pageListener.onPageSelected(targetPage);
            // After relayout, the middle child starts at pageHeight when the children are one page
            // tall. Scrolling there shows the page just reached without a visible jump, and
            // currentPage becomes 1.
            setScrollY(pageHeight);
                    dragState = IDLE;
                    currentPage = 1;
                    targetPage = -1;
                    disableDrawingCache();
        }
    }

    /**
     * Places children the same way as onLayout but uses the measured width, so it can run right
     * after children are reordered.
     */
    void layoutPages() {
        contentHeight = 0;
        int width = getMeasuredWidth();
        int numPages = getChildCount();
        for (int i = 0; i < numPages; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                // Heights are rounded up to whole pages, with at least one page. With pageHeight
                // 1000, a child measured 2300 high gets 3000, and one measured 400 high gets 1000.
                int pages = (int) Math.ceil(
                        child.getMeasuredHeight() / (double) pageHeight);
                int height = Math.max(pageHeight, pages * pageHeight);
                child.layout(0, contentHeight, width, contentHeight + height);
                contentHeight += height;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        long drawingTime = getDrawingTime();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            drawChild(canvas, getChildAt (i), drawingTime);
        }
        
        // Call the page listener.
        if (pageListener != null) {
            // Runs on every draw, including each animation frame, so the listener sees the scroll
            // position continuously. Adding the center offset turns the scroll value into a
            // distance from the top of the content.
            int positionFromTop = getScrollY() + getCenterOffset();
            pageListener.onScrollPositionChanged(positionFromTop);
        }
    }

    int getCenterOffset() {
        return (getMeasuredHeight() - pageHeight) / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pageHeight is the height of the paged view, which is the height
        // of the VerticalPager.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The pager's own measured height is the page size. Every child is then measured exactly
        // to the pager's width and one page height.
        pageHeight = getMeasuredHeight();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY));
        }
        
        if (initialScrollPending) {
        	scrollTo(0, getScrollOffsetForPage(currentPage));
        	initialScrollPending = false;
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout the sub-views in the ViewGroup.
        contentHeight = 0;
        int numPages = getChildCount();
        for (int i = 0; i < numPages; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int pages = (int) Math.ceil(
                        child.getMeasuredHeight() / (double) pageHeight);
                int height = Math.max(pageHeight, pages * pageHeight);
                // Children are placed one below another from top 0 at the pager's full width.
                // contentHeight ends as the total stacked height, which the release handling uses
                // to detect overscroll past the bottom.
                child.layout(0, contentHeight, r - l, contentHeight + height);
                contentHeight += height;
            }
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle,
            boolean immediate) {
        // Nothing is scrolled here. The result is true when the child is not the current page or
        // an animation is still running, and false otherwise.
        int childNum = indexOfChild(child);
        return (childNum != currentPage) || !scroller.isFinished();
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Focus goes to the page being animated to when one is pending, otherwise to the current
        // page. An index with no child yields null, and the exception is swallowed.
        int child = (targetPage == -1) ? this.currentPage : targetPage;
        try {
        	getChildAt(child).requestFocus(direction, previouslyFocusedRect);
        } catch (NullPointerException npe) {
        	// Ignore a missing page.
        }
        return false;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        // Left and right focus moves that no child handled become moves to the previous and next
        // page, within the child range.
        if (direction == View.FOCUS_LEFT) {
            if (getCurrentPage() > 0) {
                smoothScrollToPage(getCurrentPage() - 1);
                return true;
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (getCurrentPage() < getChildCount() - 1) {
                smoothScrollToPage(getCurrentPage() + 1);
                return true;
            }
        }
        return super.dispatchUnhandledMove(focused, direction);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction) {
        // Offers the current page's focusables, plus the neighbouring page's in the direction of a
        // left or right focus search.
        getChildAt(currentPage).addFocusables(views, direction);
        if (direction == View.FOCUS_LEFT) {
            if (currentPage > 0) {
                getChildAt(currentPage - 1).addFocusables(views, direction);
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (currentPage < getChildCount() - 1) {
                getChildAt(currentPage + 1).addFocusables(views, direction);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!pagingEnabled) {
            return false;
        }

        int action = e.getAction();
        // Once a drag is under way, every move is taken from the children without further checks.
        if (action == MotionEvent.ACTION_MOVE && dragState != IDLE) {
            return true;
        }

        float y = e.getY();
        float x = e.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = x;
                lastTouchY = y;
                longPressPending = true;
                // A touch that lands while an animation is still running starts a drag at once, so
                // the user can catch a moving page.
                dragState = (scroller.isFinished()) ? IDLE : DRAG;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                disableDrawingCache();
                dragState = IDLE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragState == IDLE) {
                    startDragIfMoved(x, y);
                }
                break;

            default:
                break;
        }

        // Returning true makes this view take the rest of the gesture in onTouchEvent, and the
        // children receive ACTION_CANCEL.
        return (dragState != IDLE);
    }

    public void setPagingEnabled(boolean enablePaging) {
        this.pagingEnabled = enablePaging;
    }

    private void startDragIfMoved(float x, float y) {
        // Either axis past the slop cancels the pending long press, but only vertical movement
        // starts a drag. With a slop of 16, a move of 20 across and 5 down cancels the long press
        // without dragging.
        int dx = (int) Math.abs(x - lastTouchX);
        int dy = (int) Math.abs(y - lastTouchY);
        final boolean xMoved = (dx > touchSlop);
        final boolean yMoved = (dy > touchSlop);
        if (xMoved || yMoved) {
            // Scroll if the user moved far enough along the Y axis.
            if (yMoved) {
                dragState = DRAG;
                enableDrawingCache();
            }
            // Cancel a pending long press on the current page.
            if (longPressPending) {
                longPressPending = false;
                getChildAt(currentPage).cancelLongPress();
            }
        }
    }

    void enableDrawingCache() {
        setChildrenDrawingCacheEnabled(true);
        setChildrenDrawnWithCacheEnabled(true);
    }

    /**
     * Only drawing from the cache is switched off. Children keep the cache that enableDrawingCache
     * turned on.
     */
    void disableDrawingCache() {
        setChildrenDrawnWithCacheEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (pagingEnabled) {
            if (!disallowIntercept) {
                disallowIntercept = gestureDetector.onTouchEvent(e);
            }
            
            // The tracker is created lazily and recycled only after a released drag, so one
            // tracker collects every event from down to up.
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
             }
            
            velocityTracker.addMovement(e);

            final int action = e.getAction();
            final float x = e.getX();
            final float y = e.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (!scroller.isFinished()) {
                        // Stops a running animation at its current position, so a new drag
                        // continues from where the page is.
                        scroller.abortAnimation();
                    }
                    lastTouchY = y;
                    break;

                case MotionEvent.ACTION_UP:
                    disallowIntercept = false;
                    if (dragState == DRAG) {
                        final VelocityTracker velocityTracker = this.velocityTracker;
                        // Velocity is in pixels per second, capped at the system maximum fling
                        // velocity. A negative Y velocity means the finger moved up.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                       int initialVelocity = (int) velocityTracker.getYVelocity();
                       
                        int numChildren = getChildCount();
              
                        // skip page if swiped far enough
                        
                        if (getScrollY() < 0) {
                        	// overscrolled top
                            smoothScrollToPage(0);
                        } else if (getScrollY() > contentHeight - pageHeight) {
                        	// overscrolled bottom
                            startPageScroll(numChildren - 1, 1, 300);
                         } else {
                        	// normal fling or snap

                        	int i;
                            // The first child that matches either case decides the target. A child
                            // taller than the viewport that covers it entirely gets a fling
                            // bounded by its own top and bottom. Otherwise the child whose bottom
                            // edge lies inside the viewport counts as the current one.
                            for (i = 0; i < numChildren; i++) {
                                View c = getChildAt(i);
                                if ((c.getTop() < getScrollY()) && (c.getBottom() > getScrollY() + pageHeight)) {
                                	// oversize child fills the view; fling within it
                                	targetPage = i;
                                    // Velocity is negated because content scrolls opposite to the
                                    // finger: flinging up moves scrollY further down the child.
                                    scroller.fling(getScrollX(),
                                    		getScrollY(),
                                            0,
                                            -initialVelocity,
                                            0,
                                            0,
                                            c.getTop(),
                                            c.getBottom() - getHeight());
                                    invalidate();
                                	break;
                                }
                                
                                // Above 1000 pixels per second the fling direction decides the
                                // target, and slower releases snap by position. With pageHeight
                                // 1000, a child bottom at 1000 and scrollY 600, 600 plus 500 is
                                // past 1000, so the next page is chosen; at scrollY 400 it stays.
                                if ((c.getBottom() > getScrollY()) && (c.getBottom() < getScrollY() + getHeight())) {
                                	// normal size child is at top of view
                                	if (initialVelocity < -1000) {
                                		// flung bottom; go to next
                                		smoothScrollToPage(i + 1);
                                		break;
                                	} else if (initialVelocity > 1000) {
                                		// flung top; stay here
                                		startPageScroll(i, 1, 300);
                                		// With justNotch set, a one-page child still aligns its
                                		// top. Only a taller child is aligned to its bottom.
                                		break;
                                	} else {
                                		// let's see if we've passed the bottom
                                		if (getScrollY() + pageHeight/2 > c.getBottom()) {
                                			smoothScrollToPage(i + 1);
                                		} else {
                                			startPageScroll(i, 1, 300);
                                		}
                                		break;
                                	}
                                }
                            }
                        }

                        // Freed after each released drag; the next touch event creates a new one.
                        if (this.velocityTracker != null) {
                            this.velocityTracker.recycle();
                            this.velocityTracker = null;
                        }

                    }
                    dragState = IDLE;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (dragState == IDLE) {
                        startDragIfMoved(x, y);
                    } else if (dragState == DRAG) {
                        // A finger moving up gives a positive dy, which scrolls the content
                        // downward.
                        int dy = (int) (lastTouchY - y);
                        lastTouchY = y;
                        
                        // slow down the scroll if we're overscrolling
                        int lastPos = getChildCount() - 1;
                        // Past the top, or past the last child's bottom, the scroll moves at half
                        // speed to give resistance: a 40-pixel finger move scrolls 20.
                        if ((getScrollY() < 0) ||
                        	(getScrollY() + pageHeight > getChildAt(lastPos).getBottom())) {
                        	dy /= 2;
                        }
                        
                        scrollBy(0, dy);
                    }
                    break;
                    
                case MotionEvent.ACTION_CANCEL:
                	dragState = IDLE;
                	break;

                default:
                    break;
            }

            // Sent on every event, so the parent's interception follows the current direction
            // decision.
            getParent().requestDisallowInterceptTouchEvent(disallowIntercept);

            // While paging is enabled, every event is consumed, including ones that do not start a
            // drag.
            return true;

        }

        return false;
    }

    private void startPageScroll(int whichPage, int justNotch,
			int animateTime) {
    	
    	int pageShift;
    	
    	enableDrawingCache();
    	
        // Focus is cleared only when leaving the page that holds it, so focus inside the target
        // page survives the scroll.
        final boolean pageChanged = (whichPage != currentPage);

        targetPage = whichPage;
        
        View focused = getFocusedChild();
        if ((focused != null) && pageChanged && (focused == getChildAt(currentPage))) {
        	focused.clearFocus();
        }
        
        // Oversize pages scroll to their bottom edge when justNotch is set.
        if ((getChildAt(whichPage).getHeight() > pageHeight) && (justNotch != 0)) {
        	// The Scroller takes a distance, not a target. With pageHeight 1000, a page at top
        	// 2000 and 3000 high, and scrollY 2500, justNotch gives a shift of 5000 - 1000 - 2500
        	// = 1500, which shows the page's bottom. Without it the shift is -500, which shows its
        	// top.
        	pageShift = getChildAt(whichPage).getBottom() - pageHeight - getScrollY();
        } else {
            pageShift = getChildAt(whichPage).getTop() - getScrollY();        	
        }
        
        // targetPage is already set, so when this animation finishes, computeScroll rotates the
        // pages and notifies the listener.
        scroller.startScroll(0, getScrollY(), 0, pageShift, animateTime);
        invalidate();
	}

	public void smoothScrollToPage(int whichPage) {
        // Uses a 300 ms animation and aligns oversize pages at their top.
        startPageScroll(whichPage, 0, 300);
    }
    
	public void scrollToPage(int whichPage,
			int animateTime) {
        startPageScroll(whichPage, 0, animateTime);
	}

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.savedPage = currentPage;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects state produced by onSaveInstanceState. A savedPage of -1 keeps the
        // current page.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        if (ss.savedPage != -1) {
            currentPage = ss.savedPage;
        }
    }

    public void goToPreviousPage() {
        // Ignored while a target is pending or the Scroller is still running, so repeated calls
        // during an animation don't stack up.
        if (targetPage == -1 && currentPage > 0 &&
                scroller.isFinished()) {
            smoothScrollToPage(currentPage - 1);
        }
    }

    public void goToNextPage() {
        if (targetPage == -1 && currentPage < getChildCount() - 1 &&
                scroller.isFinished()) {
            smoothScrollToPage(currentPage + 1);
        }
    }

    /**
     * Sets a listener that will be invoked whenever the page changes or is
     * incrementally scrolled. See {@link OnPageChangeListener}.
     *
     * @param listener
     *            listener
     */
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageListener = listener;
    }
    
    public void resetPages () {
    	// A one-millisecond scroll to the middle page. When it finishes, computeScroll resets
    	// currentPage to 1 and the scroll to pageHeight.
    	scrollToPage(1, 1);
    	requestLayout();
    }
}
