/*
 * Draws the month of the stored date on a 7 by 6 grid. setDate replaces the date and asks for a
 * redraw, and onDraw recomputes every size and position from the view's current size on each pass.
 */
package net.torbedex.cal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

import net.torbedex.cal.Utils.ColorUtils;

/**
 * A small month grid: the days of the given date's month in week rows that start on
 * CalActivity.firstDayOfWeek, with the date itself marked.
 */
public class MonthPane extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LocalDate date = new LocalDate();

    public MonthPane(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** The date as midnight UTC millis of the day to show. */
    public void setDate(long millis) {
        // Read in UTC so the midnight UTC value maps to the same calendar day, whatever the
        // device's zone.
        date = new LocalDate(millis, DateTimeZone.UTC);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        LocalDate first = date.withDayOfMonth(1);
        // Calendar day numbers (1 = Sunday) of the month's first day and of the week's start.
        int lead = (ColorUtils.toCalendarDayOfWeek(first.getDayOfWeek()) - CalActivity.firstDayOfWeek + 7) % 7;
        int days = first.dayOfMonth().getMaximumValue();
        float cellWidth = getWidth() / 7f;
        // Six rows always suffice: lead is at most 6 and a month has at most 31 days, so the last
        // cell index is at most 36 of 0 to 41.
        float cellHeight = getHeight() / 6f;
        textPaint.setTextSize(cellHeight * 0.6f);
        textPaint.setColor(CalActivity.secondaryTextColor);
        markPaint.setColor(CalActivity.eventColor);
        for (int day = 1; day <= days; day++) {
            int cell = lead + day - 1;
            float x = (cell % 7 + 0.5f) * cellWidth;
            float y = (cell / 7 + 0.5f) * cellHeight;
            if (day == date.getDayOfMonth())
                canvas.drawCircle(x, y, Math.min(cellWidth, cellHeight) / 2, markPaint);
            canvas.drawText(String.valueOf(day), x, y + textPaint.getTextSize() / 3, textPaint);
        }
    }
}
