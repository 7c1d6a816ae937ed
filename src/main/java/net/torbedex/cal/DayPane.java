/*
 * Lays out one day's event and task views as blocks on a vertical time axis, and draws hour
 * labels, hour lines and a current-time marker around them. The axis runs from one hour before
 * CalActivity.dayStartHour to one hour after dayEndHour. onLayout converts each child's times to
 * minutes on that axis and puts overlapping children in side-by-side columns; draw uses the same
 * scale, so blocks line up with the hour lines. startTime is the origin for child times and the
 * marker. A long press turns the touch height into a minute and opens the time picker.
 */
package net.torbedex.cal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import net.torbedex.cal.SpecialViews.EventTimePickerDialog;
import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.tasks.TaskInstance;

public class DayPane
        extends LinearLayout
{
    private final int padding = (int) (6 * CalActivity.density);
    private final Rect textBounds = new Rect();
    private final Paint paint = new Paint();

    /**
     * True only for the view with id R.id.daypane. That pane gets an hour-label gutter; other
     * panes start their blocks at the left edge.
     */
    private final boolean isMainPane;
    private final GestureDetectorCompat gestureDetector;

    private final int totalHours;
    private final int startMinutes;
    private final int endMinutes;
    private final int rangeMinutes;
    AppCompatActivity activity;
    /**
     * Must be in the same zone-shifted millisecond scale that draw gets by adding the offset to
     * the current time, or the marker lands at the wrong height.
     */
    public long startTime = 0;
    /**
     * labelStart is the right edge of the hour labels, eventsStart the end of the gutter, and
     * eventsLeft the left edge of child blocks.
     */
    private int labelStart;
    private int eventsStart;
    private int eventsLeft;
    private boolean use12Hour;

    /**
     * Computed in draw and reused by the long-press handler to turn a touch height into minutes.
     */
    private float hourHeight = 0;

    public DayPane(Context context, AttributeSet attrs) {
        super(context, attrs);

        activity = (AppCompatActivity) context;
        use12Hour = !DateFormat.is24HourFormat(context);

        setWillNotDraw(false);
        // Each bound includes one padding hour above dayStartHour and one below dayEndHour. With
        // hours 8 to 18, totalHours is 12, startMinutes 480, endMinutes 1080 and rangeMinutes 720.
        totalHours = CalActivity.dayEndHour - CalActivity.dayStartHour + 2;
        startMinutes = CalActivity.dayStartHour * 60;
        endMinutes = CalActivity.dayEndHour * 60;
        rangeMinutes = endMinutes - startMinutes + 120;

        paint.setTypeface(CalActivity.clockTypeface);
        paint.setTextSize(12 * CalActivity.density);
        // The gutter width comes from the widest label, "12pm" or "24", measured in bold.
        // textBounds keeps that size, and draw uses its height to centre labels on the hour lines.
        if (getId() == R.id.daypane) {
            isMainPane = true;
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            if (use12Hour) {
                paint.getTextBounds("12pm", 0, 4, textBounds);
                use12Hour = true;
            } else {
                paint.getTextBounds("24", 0, 2, textBounds);
                use12Hour = false;
            }

            labelStart = padding + textBounds.width();
            eventsStart = labelStart + padding;
            // Main-pane blocks start 4dp right of the gutter; other panes only leave half a dp.
            eventsLeft = eventsStart + (int) (4 * CalActivity.density);
        } else {
            isMainPane = false;
            labelStart = 0;
            eventsStart = 0;
            eventsLeft = (int) (0.5 * CalActivity.density);
        }

        gestureDetector = new GestureDetectorCompat(getContext(), new LongPressListener());

        setHapticFeedbackEnabled(CalActivity.hapticFeedbackEnabled);
    }

    void setStartTime(long startTime) {
        // Only a redraw is requested; child positions pick up the new origin at the next layout.
        this.startTime = startTime;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, final int right, int bottom) {
        int chiCount = getChildCount();
        if (chiCount == 0) {
            return;
        }

        // One row per 15 minutes of the axis (48 rows for 12 hours) and one column per child. A
        // true cell is a quarter hour already taken in that column.
        boolean[][] grid = new boolean[totalHours * 4][chiCount];
        int[] column = new int[chiCount];
        int[] spreadColumn = new int[chiCount];
        View[] chi = new View[chiCount];
        int[] top_slots = new int[chiCount];
        int[] bot_slots = new int[chiCount];
        int w = right - left - eventsLeft;
        int h = bottom - top;

        for (int i = 0; i < chiCount; i++) {
            chi[i] = getChildAt(i);

            if (chi[i].getClass() == EventView.class) {
                EventRecord event = (EventRecord) chi[i].getTag();

                // Events use their begin and end, and tasks sit at their due time with a length of
                // an hour, both in minutes since startTime.
                top_slots[i] = (int) ((event.begin - startTime) / DateUtils.MINUTE_IN_MILLIS);
                bot_slots[i] = (int) ((event.end - startTime) / DateUtils.MINUTE_IN_MILLIS);
            } else {
                long due = ((TaskInstance) (chi[i].getTag())).getDue();

                top_slots[i] = (int) ((due - startTime) / DateUtils.MINUTE_IN_MILLIS);
                bot_slots[i] = top_slots[i] + 60;
            }

            // Every block is at least 30 minutes tall.
            if (bot_slots[i] - top_slots[i] < 30) {
                bot_slots[i] = top_slots[i] + 30;
            }

            // Shifts minutes so 0 is one hour before dayStartHour. Starts before that pin to 0,
            // starts after dayEndHour to the last hour, and ends clamp to the first hour and the
            // axis end. With hours 8 to 18, 09:00-10:00 (540-600) becomes 120-180, and 07:00-07:15
            // becomes 0-60.
            if (top_slots[i] < startMinutes - 60) {
                top_slots[i] = 0;
            } else if (top_slots[i] > endMinutes) {
                top_slots[i] = rangeMinutes - 60;
            } else {
                top_slots[i] -= startMinutes - 60;
            }
            if (bot_slots[i] < startMinutes) {
                bot_slots[i] = 60;
            } else if (bot_slots[i] > endMinutes + 60) {
                bot_slots[i] = rangeMinutes;
            } else {
                bot_slots[i] -= startMinutes - 60;
            }

            // The child moves right past occupied cells while scanning its rows top to bottom,
            // then claims those rows in the column it ended on. Children are placed in child
            // order, so earlier ones keep the leftmost columns.
            for (int j = top_slots[i] / 15; j < Math.ceil(bot_slots[i] / 15.0); j++) {
                while (grid[j][column[i]]) {
                    column[i]++;
                }
            }
            for (int j = top_slots[i] / 15; j < Math.ceil(bot_slots[i] / 15.0); j++) {
                grid[j][column[i]] = true;
            }
        }
        int columns = 0;

        for (int i = 0; i < chiCount; i++) {
            if (column[i] > columns) {
                columns = column[i];
            }

            // spreadColumn becomes the first column right of this child that is taken in any of
            // its rows, or chiCount if none, so a child widens into free columns beside it.
            spreadColumn[i] = chiCount;
            for (int j = top_slots[i] / 15; j < Math.ceil(bot_slots[i] / 15.0); j++) {
                for (int k = column[i] + 1; k < spreadColumn[i]; k++) {
                    if (grid[j][k]) {
                        spreadColumn[i] = k;
                        break;
                    }
                }
            }
        }
        // columns held the highest index used; one is added to get the count.
        columns++;

        for (int i = 0; i < chiCount; i++) {
            // Example: w 400 and two overlapping children in columns 0 and 1 give singleWidth 200.
            // The first spans 0-200, and the second, free to its right, spans 200-400, capped at
            // w. Heights scale by h/rangeMinutes, so 60 minutes is one hourHeight.
            int singleWidth = w / columns;
            int l = eventsLeft + column[i] * singleWidth;
            int r = Math.min(singleWidth * spreadColumn[i], w) + eventsLeft;
            int t = h * top_slots[i] / rangeMinutes;
            int b = h * bot_slots[i] / rangeMinutes;
            chi[i].layout(l, t, r, b);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        float totalHeight = getHeight();
        float totalWidth = getWidth();
        // Splits the height into totalHours rows; the first and last rows are the padding hours.
        hourHeight = totalHeight / totalHours;

        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setStrokeWidth(0);

        if (isMainPane) {
            // Background
            paint.setColor(CalActivity.transparentBackgroundColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, eventsStart, totalHeight, paint);

            // Hours
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTypeface(CalActivity.clockTypeface);

            // Smaller labels when the pane is wider than it is tall.
            if (totalHeight > totalWidth) {
                paint.setTextSize(12 * CalActivity.density);
            } else {
                paint.setTextSize(9 * CalActivity.density);
            }

            // Labels and lines start one hourHeight down at dayStartHour and end at dayEndHour,
            // one hourHeight above the bottom.
            float y = hourHeight;
            for (int i = CalActivity.dayStartHour; i <= CalActivity.dayEndHour; i++, y += hourHeight) {
                paint.setColor(CalActivity.secondaryTextColor);
                if (use12Hour) {
                    // %2d pads one-digit hours to two characters; in 12-hour mode, ColorUtils
                    // supplies the hour and suffix.
                    String time = String.format("%2d%s",
                            ColorUtils.to12Hour(i),
                            ColorUtils.getAmPm(i)
                    );
                    canvas.drawText(time,
                            labelStart,
                            (textBounds.height() / 2) + y,
                            paint
                    );
                } else {
                    canvas.drawText(String.format("%2d", i),
                            labelStart,
                            (textBounds.height() / 2) + y,
                            paint
                    );
                }

                paint.setColor(CalActivity.hintTextColor);
                canvas.drawLine(eventsStart, y, totalWidth, y, paint);
            }
        }

        // Children are drawn after the gutter and hour lines, so they cover them, and before the
        // marker, which stays on top.
        super.draw(canvas);


        // Current time marker
        long timeMillis = System.currentTimeMillis();
        timeMillis += CalActivity.timeZone.getOffset(timeMillis);
        long first_time = startTime + (CalActivity.dayStartHour * DateUtils.HOUR_IN_MILLIS);
        long last_time = startTime + (CalActivity.dayEndHour * DateUtils.HOUR_IN_MILLIS);

        // No marker outside dayStartHour to dayEndHour of the day at startTime.
        if (timeMillis < first_time || timeMillis > last_time) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * CalActivity.density);
        paint.setColor(CalActivity.accentColor);
        paint.setAlpha(255);

        // Linear between the first and last hour lines. With hours 8 to 18 and height 1200
        // (hourHeight 100), 13:00 is halfway, so n = 100 + 0.5 * 1000 = 600.
        float n = hourHeight + ((timeMillis - first_time) * (totalHeight - 2 * hourHeight) / (last_time - first_time));
        // The main pane draws a ring in the label gutter; other panes draw small dots at both
        // edges.
        if (isMainPane) {
            canvas.drawCircle(eventsStart * 0.5f + CalActivity.density, n, (eventsStart - 2 * CalActivity.density) * 0.5f, paint);
        } else {
            canvas.drawCircle(0, n, 2 * CalActivity.density, paint);
            canvas.drawCircle(totalWidth, n, 2 * CalActivity.density, paint);
        }
        canvas.drawLine(eventsStart - CalActivity.density, n, totalWidth, n, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return gestureDetector.onTouchEvent(e);
    }

    class LongPressListener
            extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            CalActivity.fab.hide();

            // Example: with dayStartHour 8 and hourHeight 100, a press at y = 250 gives 150 - 60 =
            // 90, so minute 570 (09:30). Presses in the top padding hour clamp to 480.
            int minute = startMinutes +
                    Math.max(
                            // subtract 60 minutes to remove offset
                            (int) (60 * e.getY() / hourHeight) - 60,
                            0
                    );

            try {
                // A picker already shown under "time_picker" is left alone, so repeated long
                // presses do not stack dialogs.
                EventTimePickerDialog tp = (EventTimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("time_picker");

                if (tp == null) {
                    tp = EventTimePickerDialog.newInstance(activity, startTime, minute);
                    tp.show(activity.getSupportFragmentManager(), "time_picker");
                }
            } catch (IllegalStateException exc) {
                return;
            }
        }
    }
}
