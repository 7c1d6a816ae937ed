/*
 * Cycles through a set of layered drawables, holding each one for a pause and then crossfading it
 * into the next, wrapping from the last back to the first. start() resets the cycle to the first
 * layer in the paused state. After that, draw() alone moves the state between PAUSED and RUNNING,
 * timing both phases against uptime millis kept in startTime. Each draw call ends by invalidating
 * itself, so frames keep coming for as long as the drawable is shown.
 */
package net.torbedex.cal.SpecialViews;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

public class CrossfadeDrawable extends LayerDrawable implements Drawable.Callback {
	
	/**
	 * Same array passed to the LayerDrawable constructor; its length decides where the index
	 * wraps, while the layers themselves are fetched through getDrawable.
	 */
	protected Drawable drawables[];
	
	protected enum TransitionState {
	    /**
	     * Switches to running on the next draw.
	     */
	    STARTING,

	    /**
	     * Drawing the current drawable statically until the pause time has passed.
	     */
	    PAUSED,

	    /**
	     * Crossfading from the current drawable to the next one. Transitions on:
	     *  {@link #draw(Canvas)} ends the transition and is the only method that
	     *  will check arrival at animation end
	     */
	    RUNNING
	}
	
	protected int currentIndex;
	protected long startTime;
	protected long duration;
	protected long pauseTime;
	protected TransitionState state;
	protected int startAlpha;
	protected int endAlpha;
	/**
	 * Opacity of the incoming layer, 0 to 255; the outgoing layer is drawn at 255 minus this.
	 */
	protected int alpha = 0;

	public CrossfadeDrawable(Drawable[] drawables) {
		super(drawables);
		this.drawables = drawables;
		
		
	}
	
	/**
	 * Both arguments are milliseconds measured against uptimeMillis. Must be called before the
	 * drawable is drawn, since draw() switches on state.
	 */
	public void start(int duration, int pauseTime) {
		this.startAlpha = 0;
		this.endAlpha = 255;
		
		this.duration = duration;
        this.pauseTime = pauseTime;

        startTime = SystemClock.uptimeMillis();
        this.state = TransitionState.PAUSED;
        currentIndex = 0;
        this.invalidateSelf();
	}
	
	@Override
    public void draw(Canvas canvas) {
		int nextIndex;
		boolean needsAnimationEnd = true;
		
		switch(this.state) {
		case STARTING:
           this.state = TransitionState.RUNNING;
           needsAnimationEnd = false;
           break;
		// Once the pause has elapsed, startTime is reset here, before the alpha step below reads
		// it, so the fade begins at alpha 0 instead of jumping ahead by the length of the pause.
		case PAUSED:
			
			if (SystemClock.uptimeMillis() - this.startTime < this.pauseTime) {
				break;
			}
			
			this.startTime = SystemClock.uptimeMillis();
            this.state = TransitionState.RUNNING;
            needsAnimationEnd = false;
            
            break;
		}
		
		if (startTime >= 0) {
            // Example: duration 1000 and 250 ms elapsed give 0.25, so alpha = (int)(0.25 * 255) =
            // 63; the current layer draws at 192 and the next at 63. While paused this value is
            // computed but not used.
            float normalized = (float)((SystemClock.uptimeMillis() - startTime)) / duration;
            needsAnimationEnd = normalized >= 1.0f;
            normalized = Math.min(normalized, 1.0f);
            alpha = (int)(startAlpha + normalized * (endAlpha - startAlpha));
		}
		
		if (this.state == TransitionState.RUNNING) {
			if (currentIndex + 1 < drawables.length) {
				nextIndex = currentIndex + 1;
			} else {
				nextIndex = 0;
			}
			
			Drawable current = this.getDrawable(currentIndex);
			Drawable next    = this.getDrawable(nextIndex);

			// Alpha goes back to 255 after each draw because the paused branch draws the current
			// layer without setting alpha.
			current.setAlpha(255 - alpha);
			current.draw(canvas);
			current.setAlpha(255);
			
			if (alpha > 0) {
				next.setAlpha(alpha);
				next.draw(canvas);
				next.setAlpha(255);
			}
			
			// At or past the full duration the next layer becomes current and a new pause starts
			// from now.
			if (needsAnimationEnd) {
                currentIndex = nextIndex;
                startTime = SystemClock.uptimeMillis();
                this.state = TransitionState.PAUSED;
            }
		} else {
			Drawable ready = this.getDrawable(currentIndex);
			ready.draw(canvas);
		}
	
        //ensure we get invalidated at next frame
        invalidateSelf();
}
	
}
