/*
 * Paints a filled circle, in the pressed colour while touched, with a white plus sign on top.
 * Touches only trigger a redraw, and show and hide just toggle visibility.
 */
package com.software.shell.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Stand-in for the floating action button library, which no registry serves: a round button view. */
public class ActionButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int buttonColor = 0xFFFF4081;
    private int buttonColorPressed = 0xFFC51162;

    public ActionButton(Context context) {
        this(context, null);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setButtonColor(int color) {
        buttonColor = color;
        invalidate();
    }

    public void setButtonColorPressed(int color) {
        buttonColorPressed = color;
        invalidate();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        invalidate();
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(isPressed() ? buttonColorPressed : buttonColor);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        paint.setColor(0xFFFFFFFF);
        float arm = radius / 2.5f, bar = radius / 10f;
        canvas.drawRect(getWidth() / 2f - arm, getHeight() / 2f - bar, getWidth() / 2f + arm, getHeight() / 2f + bar, paint);
        canvas.drawRect(getWidth() / 2f - bar, getHeight() / 2f - arm, getWidth() / 2f + bar, getHeight() / 2f + arm, paint);
    }
}
