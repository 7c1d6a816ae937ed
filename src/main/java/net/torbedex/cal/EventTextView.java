/*
 * Draws one event of the calendar grid as a rounded, tinted text box, with taps that open the
 * event in EventEditActivity. The owner sets an EventTag as the view's tag and then calls
 * updateDisplay, which colours the box and builds its text from that tag. A gesture detector,
 * created when the view is attached, turns touches into a single tap that opens the event in mode
 * 0 and a double tap that opens it in mode 7.
 */
package net.torbedex.cal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.TextView;

import net.torbedex.cal.Utils.ColorUtils;

/**
 * Manages a text box on the calendar grid view.
 */
public class EventTextView extends TextView {
    private GestureDetectorCompat gestureDetector;
    private boolean showTime;
    private Activity activity;

    /**
     * The context must be an Activity, because it is cast to one and later used to start the edit
     * screen. The text is 12 sp with labels shown and 10 sp without, times the density passed in.
     */
    public EventTextView(Context context, boolean showLabels, float density) {
        super(context);
        activity = (Activity) context;
        showTime = showLabels;

        setBackgroundResource(R.drawable.rounded_rectangle);
        setGravity(Gravity.LEFT);
        // Below SDK 16, absolute left and right padding is used. Otherwise relative start and end
        // padding is used. Both take 4 times CalActivity.density, so a density of 2 gives 8 px on
        // each side.
        if (Build.VERSION.SDK_INT < 16)
            setPadding((int) (4 * CalActivity.density), 0, (int) (4 * CalActivity.density), 0);
        else
            setPaddingRelative((int) (4 * CalActivity.density), 0, (int) (4 * CalActivity.density), 0);
        if (showLabels) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 * density);
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10 * density);
        }
        // Haptic taps follow the app-wide CalActivity setting, so onDown's feedback is silent when
        // it is off.
        setHapticFeedbackEnabled(CalActivity.hapticFeedbackEnabled);
    }

    @Override
    protected void onAttachedToWindow() {
        // The detector exists only after attachment, and onTouchEvent uses it unchecked, so
        // touches must arrive after the view joins a window.
        gestureDetector = new GestureDetectorCompat(
                getContext(), new EventTapListener());
        super.onAttachedToWindow();
    }

    public void updateDisplay() {
        // The tag must be an EventTag. Kind 2 uses inverse theme colours and struck-through
        // text. Other kinds use the event colour, with white or near-black text chosen to contrast
        // with it.
        EventTag tag = (EventTag) getTag();
        if(tag.kind == 2)
        {
            getBackground().setColorFilter(CalActivity.secondaryTextInverseColor, Mode.SCREEN);
            setTextColor(CalActivity.primaryTextInverseColor);
        }
        else {
            if (ColorUtils.isDarkColor(tag.color)) {
                setTextColor(Color.WHITE);
            } else {
                setTextColor(0xFF202020);
            }
            getBackground().setColorFilter(tag.color, Mode.SCREEN);
        }
        // The marker prefix appears only for all-day events when time labels are shown. A timed
        // event titled "Standup" at location "Room 1" shows as " Standup Room 1".
        String text = tag.allDay && showTime? " \u23f0": "";
        // A null or empty title is replaced in the tag itself, so the tag keeps the placeholder
        // text afterwards.
        if (tag.title == null || tag.title.isEmpty())
            tag.title = activity.getString(R.string.no_title);
        if(tag.kind == 2) {
            // The strike-through flag is only added here and is never cleared in this method.
            setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        text = text + " " + tag.title + " " + tag.location;
        setText(text);
        // If linkifying fails, the plain text set above stays as it is.
        try{
            Linkify.addLinks(this, Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES |
                    Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
        }
        catch(Exception ignored){
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every touch goes to the gesture detector, and its result decides whether the view
        // consumes the event.
        return gestureDetector.onTouchEvent(e);
    }


    class EventTapListener extends SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Hides the floating button, then opens the tagged event in mode 7 with request code
            // 3, which MonthPagerFragment.onActivityResult handles.
            CalActivity.fab.hide();
            EventTag tag = (EventTag) getTag();
            Intent intent = new Intent(activity, EventEditActivity.class);
            intent.putExtra("id", tag.id);
            intent.putExtra("dfrom", tag.startTime);
            intent.putExtra("mode", 7);
            activity.startActivityForResult(intent, 3);
            activity.overridePendingTransition(
                    R.anim.slide_down, R.anim.fade_out);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            CalActivity.fab.hide();
            EventTag tag = (EventTag) getTag();
            Intent intent = new Intent(activity, EventEditActivity.class);
            intent.putExtra("id", tag.id);
            intent.putExtra("dfrom", tag.startTime);
            intent.putExtra("mode", 0);
            activity.startActivityForResult(intent, 3);
            activity.overridePendingTransition(
                    R.anim.slide_down, R.anim.fade_out);
            return true;
        }

    }

}
