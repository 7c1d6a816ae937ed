/*
 * Draws one calendar day as a square clock face: hour ticks around the rim, a wedge for each timed
 * event over the hours it covers, a coloured ring when an all-day event applies, and the day of
 * the month in the centre. setDay records the day, and once CalActivity.permissionsRequested is
 * set, reloadEvents starts loader 256. onCreateLoader queries calendar instances for that day and
 * the day before. onLoadFinished keeps the cursor and requests a redraw, and onDraw walks the
 * cursor on every paint. Dial style, colours and flags come from static CalActivity fields read
 * during each draw.
 */
package net.torbedex.cal;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import net.torbedex.cal.Utils.ColorUtils;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class DayMagicCircle
        extends View
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * One Paint is reused for every tick, wedge, disc and the text in onDraw, so each step sets
     * the colour, alpha and style it needs before drawing.
     */
    private final Paint paint = new Paint();
    private final RectF arcBounds = new RectF();
    private final Rect textBounds = new Rect();
    private Cursor cursor;
    private boolean selected;
    private int dayOfMonth;
    /**
     * Stays null until setDay; reloadEvents does not start a loader while it is null.
     */
    private LoaderManager loaderManager = null;
    private int highlightColor = 0;

    /**
     * Zero means no day has been set: onDraw then paints nothing beyond the default View drawing,
     * and reloadEvents queries nothing.
     */
    private long julianDay;

    public DayMagicCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        // From API 11 on, this view is drawn into a software layer instead of a hardware one.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Takes a Julian day number. The day of month comes from a UTC date, so it does not shift with
     * the device time zone. Events are reloaded here only once CalActivity.permissionsRequested is
     * true; otherwise the current cursor stays until reloadEvents is called.
     */
    public void setDay(long julianDay, boolean selected, LoaderManager loaderManager) {
        this.julianDay = julianDay;
        dayOfMonth = new LocalDate(DateTimeUtils.fromJulianDay(julianDay), DateTimeZone.UTC).getDayOfMonth();

        this.selected = selected;
        this.loaderManager = loaderManager;

        if (CalActivity.permissionsRequested) {
            reloadEvents();
        }
    }

    /**
     * Forces a square: the height spec is replaced by the width, so a view given 200px of width
     * measures 200x200 whatever height its parent offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int displayFlags = 0;
        int displayColor = CalActivity.alertListItemTextColor;

        super.onDraw(canvas);
        if (julianDay == 0) {
            return;
        }

        // All sizes derive from the width. Example: width 200 at density 2 gives viewPadding 32,
        // cornerPadding 68, radius 100 (the centre), outer disc about 54.4, inner 40.8 and tick
        // tips about 71.6. Event wedges use radius 68, so the centre disc drawn later hides their
        // inner part and leaves a band between 54.4 and 68.
        float viewPadding = 16 * CalActivity.density;
        float cornerPadding = (getWidth() - (2 * viewPadding)) / 2;
        float radius = cornerPadding + viewPadding;
        float pointerRadius = (getWidth() - (2 * viewPadding)) / 3;
        float innerPointerRadius = pointerRadius * 0.9f;
        float outerPointerRadius = pointerRadius * 1.2f;
        float pointerExtendedLength = (getWidth() - (2 * viewPadding)) / 1.9f;

        boolean drawTick;

        if (Build.VERSION.SDK_INT >= 21) {
            paint.setElegantTextHeight(true);
        }
        paint.setStrokeWidth(CalActivity.density * 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);

        // A dayStartFraction of exactly 1.0 selects a 24-hour dial with ticks every 1/24 of a
        // turn. Any other value selects a 12-hour dial with ticks every 1/12, showing the half day
        // that starts at that fraction.
        double interval = (CalActivity.dayStartFraction == 1.0f
                ? 0.041666666666666666666666666666667
                : 0.083333333333333333333333333333333);

        drawTick = false;
        paint.setColor(CalActivity.disabledTextColor);
        for (double i = 0, j = 0; i < 1; i += interval, j++) {
            // Every third tick, which is every three hours on either dial, is opaque; the rest use
            // alpha 100.
            if (j % 3 == 0) {
                paint.setAlpha(255);
            } else {
                paint.setAlpha(100);
            }
            // Angles run clockwise from 12 o'clock: x uses sin and y uses minus cos, so i = 0.25
            // lands at 3 o'clock.
            canvas.drawLine(radius + (float) (outerPointerRadius * (Math.sin(2 * i * Math.PI))),
                    radius - (float) (outerPointerRadius * (Math.cos(2 * i * Math.PI))),
                    radius + (float) (pointerExtendedLength * (Math.sin(2 * i * Math.PI))),
                    radius - (float) (pointerExtendedLength * (Math.cos(2 * i * Math.PI))),
                    paint
            );
        }

        // Draw events
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Column indexes follow the order of CalActivity.eventProjection. Here, 16 and
                    // 17 are read as start and end Julian days, 6 as the all-day flag, and 9 and
                    // 10 as begin and end milliseconds.
                    long eventStartJulianDay = cursor.getLong(16);
                    long eventEndJulianDay = cursor.getLong(17);

                    // Rows whose column 7 is 1 are skipped while showEventColors is on, and
                    // declined invitations are skipped always. Inside a do-while, continue still
                    // reaches moveToNext.
                    if (CalActivity.showEventColors && cursor.getInt(7) == 1) {
                        continue;
                    } else if (cursor.getInt(13) == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
                        continue;
                    }

                    // Timed events are always considered, but all-day events are only considered
                    // when CalActivity.showAllDayEvents is set.
                    boolean isAllDay = (cursor.getInt(6) == 1);
                    if (!isAllDay || CalActivity.showAllDayEvents) {

                        int eventColor = EventRecord.resolveColor(cursor);

                        if (isAllDay) {
                            // Only the first all-day event still running on this day sets bit 16
                            // and its colour. Later ones fail the flag check, so the ring shows
                            // that first event's colour.
                            if (eventEndJulianDay >= julianDay && (displayFlags & 16) == 0) {
                                displayFlags |= 16;
                                displayColor = eventColor;
                            }
                        } else {
                            long begin = cursor.getLong(9);
                            // Adding the zone offset turns UTC millis into local wall-clock
                            // millis. The remainder by DAY_IN_MILLIS below is then the local time
                            // of day, and toJulianDayNumber gives the local date.
                            begin = begin + CalActivity.timeZone.getOffset(begin);
                            long end = cursor.getLong(10);
                            end = end + CalActivity.timeZone.getOffset(end);

                            long eventEnd = DateTimeUtils.toJulianDayNumber(end);

                            // Events that ended before this day, such as ones from the previous
                            // day that the query also returns, draw nothing and do not set the
                            // tick.
                            if (eventEnd >= julianDay) {
                                // Begin and end become fractions of a day: 06:00 is 0.25 and 18:00
                                // is 0.75.
                                float beginAngle = begin % DateUtils.DAY_IN_MILLIS;
                                float endAngle = end % DateUtils.DAY_IN_MILLIS;

                                beginAngle /= DateUtils.DAY_IN_MILLIS;
                                endAngle /= DateUtils.DAY_IN_MILLIS;

                                // On the event's first day, an event running past midnight is
                                // drawn to the end of the day. One ending exactly at midnight (end
                                // fraction 0) is too, unless it also began at midnight.
                                if (julianDay == eventStartJulianDay) {
                                    if (eventEnd > eventStartJulianDay) {
                                        endAngle = 1;
                                    } else if (endAngle == 0 && beginAngle > 0) {
                                        endAngle = 1;
                                    } // else endAngle is fine
                                } else if (julianDay < eventEnd) {
                                    beginAngle = 0;
                                    endAngle = 1;
                                } else {
                                    beginAngle = 0;
                                }

                                // true when the event falls outside the displayed range
                                boolean eventDrawn = false;
                                // 24-hour dial: a whole day is 360 degrees, so 06:00-09:00 becomes
                                // 90 to 135 degrees.
                                if (CalActivity.dayStartFraction == 1.0f) {
                                    beginAngle *= 360;
                                    endAngle *= 360;
                                } else if ((beginAngle > CalActivity.dayStartFraction + 0.5f) ||
                                        (endAngle <= CalActivity.dayStartFraction)) {
                                    eventDrawn = true;
                                } else {
                                    // 12-hour dial: only dayStartFraction to dayStartFraction +
                                    // 0.5 is shown. Events wholly outside are skipped above; the
                                    // rest are clipped to that window.
                                    if (beginAngle < CalActivity.dayStartFraction) {
                                        beginAngle = CalActivity.dayStartFraction;
                                    }
                                    if (endAngle > CalActivity.dayStartFraction + 0.5) {
                                        endAngle = CalActivity.dayStartFraction + 0.5f;
                                    }

                                    // Half a day spans 360 degrees, hence 720. With
                                    // dayStartFraction 0.25, an event 06:00-09:00 gives 180 to
                                    // 270, i.e. from 6 o'clock to 9 o'clock on the 12-hour face.
                                    beginAngle = 720 * beginAngle;
                                    endAngle = 720 * endAngle;

                                    // Clipping can leave an empty range, which is then skipped.
                                    if (beginAngle == endAngle) {
                                        eventDrawn = true;
                                    }
                                }

                                if (!eventDrawn) {
                                    // Canvas arcs start at 3 o'clock, so subtracting 90 moves zero
                                    // to 12 o'clock, and negatives wrap into 0..360. useCenter
                                    // true makes each arc a wedge from the centre.
                                    float startAngle = beginAngle - 90;

                                    if (startAngle < 0) {
                                        startAngle += 360;
                                    }

                                    paint.setColor(eventColor);

                                    // API 21 offers drawArc taking the four edges directly; older
                                    // versions fill the reused arcBounds rectangle instead.
                                    if (Build.VERSION.SDK_INT >= 21) {
                                        canvas.drawArc(viewPadding,
                                                viewPadding,
                                                viewPadding + (2 * cornerPadding),
                                                viewPadding + (2 * cornerPadding),
                                                startAngle,
                                                endAngle - beginAngle,
                                                true,
                                                paint
                                        );
                                    } else {
                                        arcBounds.set(viewPadding,
                                                viewPadding,
                                                viewPadding + (2 * cornerPadding),
                                                viewPadding + (2 * cornerPadding)
                                        );
                                        canvas.drawArc(arcBounds,
                                                startAngle,
                                                endAngle - beginAngle,
                                                true,
                                                paint
                                        );

                                    }
                                }

                                // Set for every timed event reaching this day, including ones
                                // skipped as outside the 12-hour window.
                                drawTick = true;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        if (drawTick) {
            // tick marking where the displayed range starts
            double f = (CalActivity.dayStartFraction == 1.0f ? 0 : CalActivity.dayStartFraction);
            // 4 * PI per day, i.e. 720 degrees, matches the 12-hour mapping above. On the 24-hour
            // dial f is 0, so the tick sits at 12 o'clock.
            float x = radius + (float) (outerPointerRadius * (Math.sin(4 * f * Math.PI)));
            float y = radius - (float) (outerPointerRadius * (Math.cos(4 * f * Math.PI)));
            float x1 = radius + (float) (pointerExtendedLength * (Math.sin(4 * f * Math.PI)));
            float y1 = radius - (float) (pointerExtendedLength * (Math.cos(4 * f * Math.PI)));

            paint.setColor(CalActivity.accentColor);
            canvas.drawLine(x, y, x1, y1, paint);
        }

        // With an all-day event, the outer disc takes its colour and a smaller disc on top leaves
        // a coloured ring; otherwise one plain disc is drawn. Either disc covers the wedge
        // centres, so events show as a band round the rim.
        if ((displayFlags & 16) != 0) {
            paint.setColor(displayColor);
            canvas.drawCircle(radius, radius, outerPointerRadius, paint);
            if (selected) {
                paint.setColor(CalActivity.eventColor);
            } else {
                paint.setColor(CalActivity.primaryTextInverseColor);
            }
            canvas.drawCircle(radius, radius, innerPointerRadius, paint);
        } else {
            if (selected) {
                paint.setColor(CalActivity.eventColor);
            } else {
                paint.setColor(CalActivity.primaryTextInverseColor);
            }
            canvas.drawCircle(radius, radius, outerPointerRadius, paint);
        }

        // On the selected disc (eventColor), the number is white on dark colours and near-black on
        // light ones.
        if (selected) {
            paint.setColor(ColorUtils.isDarkColor(CalActivity.eventColor)
                    ? 0xFFFFFFFF
                    : 0xFF202020
            );
        } else {
            paint.setColor(CalActivity.secondaryTextColor);
        }

        paint.setTypeface(CalActivity.lightTypeface);
        paint.setTextSize(innerPointerRadius * 1.3f);
        drawCenteredText(canvas, paint, String.valueOf(dayOfMonth), radius, radius);
    }

    /**
     * getTextBounds gives the glyph box relative to the baseline origin. Subtracting its exact
     * centre puts the visual middle of the text on (cx, cy) rather than the baseline. The shared
     * textBounds field is overwritten on each call.
     */
    public void drawCenteredText(Canvas c, Paint paint, String text, float cx, float cy) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        c.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (id) {
            case 256:
                Uri.Builder uri = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
                ContentUris.appendId(uri, julianDay - 1);
                ContentUris.appendId(uri, julianDay);
                loader = new CursorLoader(getContext(), uri.build(), CalActivity.eventProjection,
                        "(visible=1 AND sync_events=1)", null,
                        "begin ASC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // CursorLoader manages this cursor's lifetime, so the view only keeps a reference and
        // schedules a redraw.
        cursor = data;
        postInvalidate();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is releasing its cursor, so the reference is dropped and onDraw skips events.
        cursor = null;
    }

    void reloadEvents() {
        // With no day, a day past CalActivity.maxJulianDay, or no WRITE_CALENDAR permission,
        // nothing is queried; the view is only redrawn with the cursor it already holds.
        if (julianDay == 0 || julianDay > CalActivity.maxJulianDay ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            postInvalidate();
            return;
        }

        try {
            if (loaderManager != null) {
                // initLoader reuses a loader with id 256 if the manager already has one and
                // reports its data to this view; otherwise it creates one through onCreateLoader.
                loaderManager.initLoader(256, null, this);
            }
        } catch (IllegalStateException exc) {
            return;
        }
    }
}
