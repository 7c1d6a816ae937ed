/*
 * The host sets colour, duration, cell size and radius, then calls start on a touch and cancel to
 * hide the circle. draw scales the radius by elapsed time and keeps requesting frames until the
 * radius is full. After that the circle stays until cancel is called.
 */
package net.torbedex.cal.SpecialViews;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a circle that grows from the centre of the touched grid cell of its host view. The host
 * calls draw from onDraw.
 */
public class RippleHelper {
    private final View host;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean enabled;
    private int duration;
    private float cellWidth, cellHeight;
    private int radius;
    private float centerX, centerY;
    private long startTime = -1;

    public RippleHelper(View host) {
        this.host = host;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setDuration(int ms) {
        duration = ms;
    }

    public void setCellWidth(float width) {
        cellWidth = width;
    }

    public void setCellHeight(float height) {
        cellHeight = height;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void start(MotionEvent e) {
        // Nothing starts until both cell sizes are set to positive values, since the centre is
        // computed from them.
        if (!enabled || cellWidth <= 0 || cellHeight <= 0) return;
        // Snaps to the cell centre: a cell width of 100 and a touch at x 230 give cell 2 and a
        // centre of 250.
        centerX = ((int) (e.getX() / cellWidth) + 0.5f) * cellWidth;
        centerY = ((int) (e.getY() / cellHeight) + 0.5f) * cellHeight;
        startTime = SystemClock.uptimeMillis();
        host.invalidate();
    }

    public void cancel() {
        startTime = -1;
        host.invalidate();
    }

    public void draw(Canvas canvas) {
        if (startTime < 0) return;
        // With a duration of 300, the radius is half its size 150 ms after start; a zero duration
        // draws the full radius at once.
        float progress = duration > 0 ? Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) duration) : 1f;
        canvas.drawCircle(centerX, centerY, radius * progress, paint);
        if (progress < 1f) host.postInvalidateOnAnimation();
    }
}
