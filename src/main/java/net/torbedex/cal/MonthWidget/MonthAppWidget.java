/*
 * Renders a month calendar home-screen widget: a header with month and year, seven weekday titles
 * and a 6-by-7 grid of day cells, each a drawn circle with the day number, pie slices for that
 * day's timed events and a ring for an all-day event. onUpdate and onReceive choose a month as
 * UTC-midnight milliseconds and call renderMonth, which builds fresh RemoteViews, computes the
 * month's Julian day range, fills titles and cells, then pushes the views to the widget.
 * startJulianDay is static, so the shown month carries over between broadcasts and the prev and
 * next buttons step from it. Cells go either as bitmaps inside the RemoteViews or, at larger
 * sizes, as PNG files written through MagicCirclesProvider and referenced by Uri. Week layout,
 * highlighted days and event filters come from static fields of CalActivity.
 */
package net.torbedex.cal.MonthWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import net.danlew.android.joda.JodaTimeAndroid;
import net.torbedex.cal.CalActivity;
import net.torbedex.cal.EventEditActivity;
import net.torbedex.cal.EventRecord;
import net.torbedex.cal.R;
import net.torbedex.cal.Utils.ColorUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

public class MonthAppWidget extends AppWidgetProvider {
    /**
     * Layout ids of the 42 day cells, row by row; a linear cell index n maps to cellIds[n / 7][n %
     * 7], so cell 9 is row 1, column 2.
     */
    private final static int[][] cellIds = new int[][]{
            {R.id.cell11, R.id.cell12, R.id.cell13, R.id.cell14, R.id.cell15, R.id.cell16, R.id.cell17},
            {R.id.cell21, R.id.cell22, R.id.cell23, R.id.cell24, R.id.cell25, R.id.cell26, R.id.cell27},
            {R.id.cell31, R.id.cell32, R.id.cell33, R.id.cell34, R.id.cell35, R.id.cell36, R.id.cell37},
            {R.id.cell41, R.id.cell42, R.id.cell43, R.id.cell44, R.id.cell45, R.id.cell46, R.id.cell47},
            {R.id.cell51, R.id.cell52, R.id.cell53, R.id.cell54, R.id.cell55, R.id.cell56, R.id.cell57},
            {R.id.cell61, R.id.cell62, R.id.cell63, R.id.cell64, R.id.cell65, R.id.cell66, R.id.cell67}
    };
    /**
     * Julian day of the 1st of the displayed month. While it is 0, onReceive treats the month as
     * unknown and falls back to today.
     */
    private static long startJulianDay = 0L;
    /**
     * Julian day of the last day of the displayed month; set together with startJulianDay in
     * renderMonth and used as the inclusive end of the cell loop.
     */
    private long endJulianDay;
    /**
     * Replaced by initRemoteViews on each render; every other setter writes into it, so
     * initRemoteViews must run before them.
     */
    private RemoteViews views = null;
    /**
     * One Paint is reused for every cell. Its color, style and stroke change while drawing, so
     * drawDayCircle sets the values it needs before each use.
     */
    private final Paint p = new Paint();
    private final Rect bounds = new Rect();
    private final RectF pieRect = new RectF();
    /**
     * Set only in onUpdate and otherwise left at 0. While it is 0, renderMonth picks day-number
     * mode, because 0 <= 102.
     */
    private int maxSize;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // One seventh of the shorter screen side, capped at 196 pixels. A 1080x1920 screen gives
        // 1080 / 7 = 154; a 1440x2560 screen gives 205, which is capped to 196.
        maxSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        maxSize = Math.min(maxSize / 7, 196);
        Log.e("onUpdate", "maxSize="+maxSize);
        if (appWidgetIds.length > 0) {
            // withZoneRetainFields keeps the local date fields and relabels them as UTC. Midnight
            // of today's local date therefore yields a Julian day that matches the local calendar.
            long t = new DateTime().withZoneRetainFields(DateTimeZone.UTC).withTime(0, 0, 0, 0).getMillis();
            renderMonth(context, t);
        }
        Log.e("MonthAppWidget", "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Applies the two colors to the header, body, buttons and weekday titles, and wires the
     * buttons. New event opens EventEditActivity; the other three send broadcasts back to this
     * class, which onReceive handles.
     */
    private void initRemoteViews(Context context, int backgroundColor, int textColor) {
        Log.e("InitiRemoteViews", "Created remoteViews");
        JodaTimeAndroid.init(context);
        views = new RemoteViews(context.getPackageName(), R.layout.month_app_widget);
        views.setInt(R.id.new_event, "setColorFilter", textColor);
        views.setInt(R.id.header, "setBackgroundColor", backgroundColor);
        views.setInt(R.id.prev_month, "setColorFilter", textColor);
        views.setTextColor(R.id.title, textColor);
        views.setInt(R.id.next_month, "setColorFilter", textColor);
        views.setInt(R.id.refresh_widget, "setColorFilter", textColor);
        views.setInt(R.id.body, "setBackgroundColor", backgroundColor);
        views.setTextColor(R.id.title1, textColor);
        views.setTextColor(R.id.title2, textColor);
        views.setTextColor(R.id.title3, textColor);
        views.setTextColor(R.id.title4, textColor);
        views.setTextColor(R.id.title5, textColor);
        views.setTextColor(R.id.title6, textColor);
        views.setTextColor(R.id.title7, textColor);
        Intent iNewEvent = new Intent(context, EventEditActivity.class);
        iNewEvent.putExtra("id", -1L);
        iNewEvent.putExtra("dfrom", -2L);
        iNewEvent.putExtra("mode", 1);
        views.setOnClickPendingIntent(R.id.new_event, PendingIntent.getActivity(context, 0, iNewEvent, PendingIntent.FLAG_UPDATE_CURRENT));
        // All three broadcasts use request code 0, but their actions differ, so each gets its own
        // PendingIntent rather than replacing the others.
        Intent iRefresh = new Intent(ACTION_REFRESH_DATA_INTERNAL, null, context, MonthAppWidget.class);
        views.setOnClickPendingIntent(R.id.refresh_widget, PendingIntent.getBroadcast(context, 0, iRefresh, PendingIntent.FLAG_UPDATE_CURRENT));
        Intent iPrev = new Intent(ACTION_MONTH_PREV, null, context, MonthAppWidget.class);
        views.setOnClickPendingIntent(R.id.prev_month, PendingIntent.getBroadcast(context, 0, iPrev, PendingIntent.FLAG_UPDATE_CURRENT));
        Intent iNext = new Intent(ACTION_MONTH_NEXT, null, context, MonthAppWidget.class);
        views.setOnClickPendingIntent(R.id.next_month, PendingIntent.getBroadcast(context, 0, iNext, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * monthStart may be any UTC-millis instant in the month; it is moved back to the 1st at
     * midnight before any range is computed.
     */
    private void renderMonth(Context context, long monthStart) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int headerColor = sp.getInt("21", 0xd0ffffff);
        int titleColor = sp.getInt("22", 0xff202020);
        int todayColor = sp.getInt("23", 0xff2196f3);
        boolean imageCircles = sp.getBoolean("38", false);
        // Day-number mode draws 60-pixel bitmaps and puts them straight into the views. Otherwise
        // cells are drawn at maxSize and passed as file Uris. The image-circles preference forces
        // the direct mode.
        boolean drawDayNumbers = maxSize <= 102 || imageCircles;
        initRemoteViews(context, headerColor, titleColor);
        MutableDateTime day = new MutableDateTime(monthStart, DateTimeZone.UTC);
        day.dayOfMonth().set(1);
        day.setTime(0, 0, 0, 0);
        Resources res = context.getResources();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        float yScreenDensity = displayMetrics.density;
        String monthName = ColorUtils.capitalize(day.monthOfYear().getAsText());
        SpannableString title = new SpannableString(monthName + " " + String.valueOf(day.getYear()));
        // The month name gets the regular face and the year the thin one. The second span starts
        // at monthName.length() + 1 to skip the space. Size is 18 times density in pixels, so
        // density 3 gives 54.
        title.setSpan(new TextAppearanceSpan("sans-serif", Typeface.NORMAL, (int) (18 * yScreenDensity), null, null), 0, monthName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setSpan(new TextAppearanceSpan("sans-serif-thin", Typeface.NORMAL, (int) (18 * yScreenDensity), null, null), monthName.length() + 1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        views.setTextViewText(R.id.title, title);
        startJulianDay = DateTimeUtils.toJulianDayNumber(day.getMillis());
        // Adding a month and subtracting 1 ms lands on the last millisecond of the month's final
        // day. For a 31-day month this makes endJulianDay = startJulianDay + 30.
        endJulianDay = DateTimeUtils.toJulianDayNumber(new DateTime(day).plusMonths(1).minusMillis(1).getMillis());
        // Weekday titles, the first weekday and the day flags all come from CalActivity statics,
        // so settings are loaded when daysOfWeek is still null.
        if (CalActivity.daysOfWeek == null) {
            CalActivity.loadSettingsAndSync(context, context.getContentResolver());
        }
        // startPos counts the days stepped back, which equals the number of blank leading cells.
        // If the 1st falls three days after firstDayOfWeek, startPos becomes 3.
        int startPos = 0;
        // step back to the first day of the week shown in the first row
        while (ColorUtils.toCalendarDayOfWeek(day.getDayOfWeek()) != CalActivity.firstDayOfWeek) {
            day.addDays(-1);
            startPos++;
        }
        setWeekdayTitles(context, titleColor);
        fillDayCells(context, startPos, todayColor, drawDayNumbers);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // updateAppWidget with a ComponentName applies the same views to every placed instance of
        // this widget.
        try {
            appWidgetManager.updateAppWidget(new ComponentName(context.getPackageName(), MonthAppWidget.class.getName()), views);
            Log.e("setDate", "Date set");
        } catch (Exception e) {
        }
    }

    /**
     * Actions checked in onReceive. The last three are sent by the header buttons wired in
     * initRemoteViews.
     */
    private final static String ACTION_REFRESH_DATA = "net.torbedex.cal.REFRESH_DATA_MONTH";
    private final static String ACTION_REFRESH_DATA_INTERNAL = "net.torbedex.cal.REFRESH_DATA_MONTH_INTERNAL";
    private final static String ACTION_MONTH_PREV = "net.torbedex.cal.MONTH_PREV";
    private final static String ACTION_MONTH_NEXT = "net.torbedex.cal.MONTH_NEXT";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Returns early when no instance of the widget is placed, so nothing is rendered or
        // synced.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MonthAppWidget.class));
        if (ids.length == 0) {
            return;
        }
        Log.e("onReceive", "Action:" + intent.getAction());
        boolean doChange = false;
        // Internal refresh shows a toast, asks CalActivity for a sync, and sets doChange, which
        // forces rendering from today's month.
        if (action.equals(ACTION_REFRESH_DATA_INTERNAL)) {
            Toast.makeText(context, context.getString(R.string.action_sync) + "...", Toast.LENGTH_SHORT).show();
            CalActivity.requestSyncNow(context);
            doChange = true;
        }
        if (action.equals(ACTION_REFRESH_DATA) || doChange || action.equals(ACTION_MONTH_PREV) || action.equals(ACTION_MONTH_NEXT)) {
            long t;
            // Keeps the displayed month by turning startJulianDay back into milliseconds.
            if (startJulianDay != 0L && !doChange) {
                t = DateTimeUtils.fromJulianDay(startJulianDay);
            } else {
                // Used on the first broadcast or on a refresh; records today as the displayed day
                // so later prev/next steps start here.
                t = new DateTime().withZoneRetainFields(DateTimeZone.UTC).withTime(0, 0, 0, 0).getMillis();
                startJulianDay = DateTimeUtils.toJulianDayNumber(t);
            }
            // Joda clamps the day when a month is shorter. For example, the 31st minus one month
            // becomes the 30th or earlier, which is still in the previous month, and renderMonth
            // resets it to the 1st anyway.
            if (action.equals(ACTION_MONTH_PREV)) {
                t = new DateTime(t, DateTimeZone.UTC).withTime(0, 0, 0, 0).minusMonths(1).getMillis();
            } else if (action.equals(ACTION_MONTH_NEXT)) {
                t = new DateTime(t, DateTimeZone.UTC).withTime(0, 0, 0, 0).plusMonths(1).getMillis();
            }
            renderMonth(context, t);
        }
        super.onReceive(context, intent);
    }

    /**
     * Fills the seven titles starting at firstDayOfWeek and wrapping from 7 to 1, so
     * firstDayOfWeek 2 gives the order 2,3,4,5,6,7,1. Each title is the character at dowCur - 1 in
     * daysOfWeek, which therefore needs at least 7 characters. dayEnabled is indexed 1 to 7.
     */
    private void setWeekdayTitles(Context context, int titleColor) {
        int[] titleIds = new int[]{R.id.title1, R.id.title2, R.id.title3, R.id.title4, R.id.title5, R.id.title6, R.id.title7};
        int count = 0;
        int dowCur = CalActivity.firstDayOfWeek;
        while (count < 7) {
            views.setTextViewText(titleIds[count], String.valueOf(CalActivity.daysOfWeek.charAt(dowCur - 1)));
            // Days flagged in dayEnabled get a fixed highlight color; the rest use titleColor.
            if (CalActivity.dayEnabled[dowCur]) {
                views.setTextColor(titleIds[count], 0xfff44336);
            } else {
                views.setTextColor(titleIds[count], titleColor);
            }
            dowCur++;
            if (dowCur > 7) {
                dowCur = 1;
            }
            count++;
        }
    }

    /**
     * Clears the startPos leading cells, draws one cell per day from startJulianDay to
     * endJulianDay, then clears the rest up to cell 41. With 31 days and startPos 5, cells 5 to 35
     * are filled and 36 to 41 are cleared.
     */
    private void fillDayCells(Context context, int startPos, int todayColor, boolean drawDayNumbers) {
        int cell = 0;
        while (cell < startPos) {
            int viewId = cellIds[0][cell];
            views.setImageViewBitmap(viewId, null);
            views.setOnClickPendingIntent(viewId, null);
            cell++;
        }
        // Built the same way as the month's days, so the equality test in the loop matches today's
        // local date.
        long currentDay = DateTimeUtils.toJulianDayNumber(new DateTime().withZoneRetainFields(DateTimeZone.UTC).withTime(0, 0, 0, 0).getMillis());
        // weekday is the day of the week, 1 to 7, of the month's first day. With firstDayOfWeek 2
        // and startPos 3 it is 5.
        int weekday = cell + CalActivity.firstDayOfWeek;
        if (weekday > 7) {
            weekday -= 7;
        }
        long julianDay = startJulianDay;
        while (julianDay <= endJulianDay) {
            int viewId = cellIds[cell / 7][cell % 7];
            boolean isToday = julianDay == currentDay;
            if (drawDayNumbers) {
                views.setImageViewBitmap(viewId, drawDayCircle(context, cell, julianDay, startPos, isToday, CalActivity.dayEnabled[weekday], todayColor, drawDayNumbers));
            } else {
                // The file Uri depends only on the cell index, so it is identical on every render;
                // the empty Uri is set first.
                views.setImageViewUri(viewId, Uri.parse(""));
                views.setImageViewUri(viewId, saveDayCircle(context, cell, julianDay, startPos, isToday, CalActivity.dayEnabled[weekday], todayColor));
            }
            // Appending the Julian day to the events URI gives each day's Intent different data,
            // so their PendingIntents stay separate despite sharing request code 0.
            Intent dayIntent = new Intent(context, CalActivity.class);
            Uri.Builder eventsUriBuilder = CalendarContract.Events.CONTENT_URI.buildUpon();
            ContentUris.appendId(eventsUriBuilder, julianDay);
            dayIntent.setData(eventsUriBuilder.build());
            dayIntent.putExtra("dayjulian", julianDay);
            views.setOnClickPendingIntent(viewId, PendingIntent.getActivity(context, 0, dayIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            // weekday advances with the cell and wraps from 7 to 1, so dayEnabled always gets an
            // index from 1 to 7.
            if (weekday == 7) {
                weekday = 1;
            } else {
                weekday++;
            }
            cell++;
            julianDay++;
        }
        while (cell < 42) {
            int viewId = cellIds[cell / 7][cell % 7];
            views.setImageViewBitmap(viewId, null);
            views.setOnClickPendingIntent(viewId, null);
            cell++;
        }
    }

    /**
     * Draws at maxSize and stores the result under the cell index, returning the provider Uri, or
     * null if the file could not be written.
     */
    private Uri saveDayCircle(Context context, int dayNo, long julianDay, int startPos, boolean today, boolean nonWeekday, int todayColor) {
        Bitmap bm = drawDayCircle(context, dayNo, julianDay, startPos, today, nonWeekday, todayColor, false);
        return MagicCirclesProvider.saveCircle(dayNo, bm);
    }

    /**
     * Queries the day's event instances, draws each timed event as a pie slice on a clock dial,
     * then a hand line, an all-day ring, the day disk and the number. Integer division sets the
     * geometry: size 60 gives center 30, normal radius 20, small 18 and big 24.
     */
    private Bitmap drawDayCircle(Context context, int dayNo, long julianDay, int startPos, boolean today, boolean nonWeekday, int todayColor, boolean drawDayNumbers) {
        boolean hasEvents = false;
        boolean hasAllDayEvents = false;
        int allDayColor = 0;
        int size = drawDayNumbers ? 60 : maxSize;
        float maxCoord = size / 2;
        float normalCircleRadius = size / 3;
        float smallCircleRadius = normalCircleRadius * 0.9f;
        float bigCircleRadius = normalCircleRadius * 1.2f;
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bm);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            p.setElegantTextHeight(true);
        }
        p.setAlpha(255);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setAntiAlias(true);
        p.setFakeBoldText(true);
        // This URI takes a start and an end Julian day; giving the same day twice limits results
        // to this day.
        Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(eventsUriBuilder, julianDay);
        ContentUris.appendId(eventsUriBuilder, julianDay);
        Uri eventsUri = eventsUriBuilder.build();
        Cursor events = null;
        try {
            // Only visible, synced calendars are included, and results are ordered by begin time.
            events = context.getContentResolver().query(eventsUri, CalActivity.eventProjection,
                    "("+CalendarContract.Calendars.VISIBLE+"=1 AND "+ CalendarContract.Calendars.SYNC_EVENTS+"=1)",
                    null, "begin ASC");
        } catch (RuntimeException e) {
            // Only an exception of exactly the SecurityException class goes unreported. In either
            // case events stays null, and the circle is drawn without slices.
            if (e.getClass() != SecurityException.class) Crashlytics.logException(e);
        }
        // The moveToNext here positions on the first row; the checks at the loop's end advance the
        // cursor and stop when it is closed or exhausted.
        if ((events != null && !events.isClosed()) && events.moveToNext()) {
            while (true) {
                try {
                    // Rows are skipped when showEventColors is on and column 7 equals 1, or when
                    // column 13 equals 2. Column positions follow CalActivity.eventProjection.
                    if (!(CalActivity.showEventColors && events.getInt(7) == 1)) {
                        if (events.getInt(13) != 2) {
                            boolean allDay = events.getInt(6) == 1;
                            // All-day rows count only when showAllDayEvents is set, and only the
                            // first one's color is kept.
                            if (!allDay || CalActivity.showAllDayEvents) {
                                int eventColor = EventRecord.resolveColor(events);
                                if (allDay) {
                                    if (!hasAllDayEvents) {
                                        hasAllDayEvents = true;
                                        allDayColor = eventColor;
                                    }
                                } else {
                                    // Adding the zone offset makes millis modulo one day equal the
                                    // local time of day. A local 06:00 start gives sa = 0.25.
                                    long startTime = events.getLong(9);
                                    startTime += CalActivity.timeZone.getOffset(startTime);
                                    long endTime = events.getLong(10);
                                    endTime += CalActivity.timeZone.getOffset(endTime);
                                    long startDay = events.getInt(16);
                                    long endDay = DateTimeUtils.toJulianDayNumber(endTime);
                                    // sa and ea are fractions of the day from 0 to 1. The start
                                    // fraction applies only on the event's first day and the end
                                    // fraction only on its last; other days span the whole day.
                                    float sa = 0.0f;
                                    float ea = DateUtils.DAY_IN_MILLIS;
                                    if (startDay == julianDay) {
                                        sa = startTime % DateUtils.DAY_IN_MILLIS;
                                    }
                                    if (endDay == julianDay) {
                                        ea = endTime % DateUtils.DAY_IN_MILLIS;
                                    }
                                    sa /= DateUtils.DAY_IN_MILLIS;
                                    ea /= DateUtils.DAY_IN_MILLIS;
                                    // An event starting today that runs into a later day, or ends
                                    // exactly at midnight, extends to 1. For example, 22:00 to
                                    // 00:00 gives sa 0.917 and ea 1.
                                    if (startDay == julianDay) {
                                        if (endDay > startDay || (ea == 0.0f && sa > 0.0f)) {
                                            ea = 1.0f;
                                        }
                                    } else {
                                        // An event that began on an earlier day starts at 0 and
                                        // runs to 1 if it also continues past today.
                                        sa = 0.0f;
                                        if (julianDay < endDay) {
                                            ea = 1.0f;
                                        }
                                    }
                                    // Each slice covers at least 1% of a day, about 14.4 minutes,
                                    // so very short events still show.
                                    if (ea - sa < 0.01f) {
                                        ea = 0.01f + sa;
                                    }
                                    boolean isAllDay = false;
                                    // dayStartFraction 1 maps the whole day onto 360 degrees.
                                    // Otherwise the dial covers 12 hours from dayStartFraction;
                                    // events entirely outside that window set isAllDay and draw no
                                    // slice.
                                    if (CalActivity.dayStartFraction == 1.0f) {
                                        ea *= 360.0f;
                                        sa *= 360.0f;
                                    } else if (!(sa > CalActivity.dayStartFraction + 0.5f) && !(ea <= CalActivity.dayStartFraction)) {
                                        // clip to the half day shown on the dial
                                        if (sa < CalActivity.dayStartFraction) {
                                            sa = CalActivity.dayStartFraction;
                                        }
                                        if (ea > ((double) CalActivity.dayStartFraction) + 0.5d) {
                                            ea = CalActivity.dayStartFraction + 0.5f;
                                        }
                                        // At 720 degrees per day, half a day fills the dial. With
                                        // dayStartFraction 0.25, a 12:00 to 13:00 event (0.5 to
                                        // 0.542) becomes 360 to 390 degrees.
                                        sa *= 720.0f;
                                        ea *= 720.0f;
                                        // Clipping can leave zero width, and then no slice is
                                        // drawn.
                                        isAllDay = sa == ea;
                                    } else {
                                        isAllDay = true;
                                    }
                                    if (!isAllDay) {
                                        // Canvas arcs start at 3 o'clock and run clockwise, so
                                        // subtracting 90 puts 0 at 12 o'clock. Negative values
                                        // wrap, so sa 30 gives 300.
                                        float startAngle = sa - 90.0f;
                                        if (startAngle < 0.0f) {
                                            startAngle += 360.0f;
                                        }
                                        p.setColor(eventColor);
                                        // The drawArc overload taking four floats needs API 21;
                                        // older versions go through the reused pieRect.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            cv.drawArc(0.0f, 0.0f, size, size, startAngle, ea - sa, true, p);
                                        } else {
                                            pieRect.set(0.0f, 0.0f, size, size);
                                            cv.drawArc(pieRect, startAngle, ea - sa, true, p);
                                        }
                                    }
                                    // Set for every timed event that reaches here, even when its
                                    // slice was clipped away, so the hand is still drawn.
                                    hasEvents = true;
                                }
                            }
                        }
                    }
                } catch (IllegalStateException ise) {
                    Crashlytics.logException(ise);
                }
                if (events == null) {
                    break;
                } else if (events.isClosed()) {
                    break;
                } else if (!events.moveToNext()) {
                    break;
                }
            }
        }
        if (events != null) {
            events.close();
        }
        // The hand uses the same 720-degrees-per-day scale, 4π times dayStartFraction radians, and
        // points straight up when dayStartFraction is 1. For example, 0.25 gives π, so sin is 0
        // and y is +maxCoord, and the hand points down.
        if (hasEvents) {
            double angle = 4 * Math.PI * (CalActivity.dayStartFraction == 1.0f ? 0.0d : CalActivity.dayStartFraction);
            float x = (float) (Math.sin(angle) * maxCoord);
            float y = -(float) (Math.cos(angle) * maxCoord);
            p.setColor(CalActivity.accentColor);
            p.setStrokeWidth(2.0f);
            cv.drawLine(maxCoord, maxCoord, x + maxCoord, y + maxCoord, p);
        }
        // A larger disk in the all-day color goes under the smaller day disk, leaving a ring from
        // radius 18 to 24 at size 60.
        if (hasAllDayEvents) {
            p.setColor(allDayColor);
            cv.drawCircle(maxCoord, maxCoord, bigCircleRadius, p);
        }
        if (today) {
            p.setColor(todayColor);
        } else {
            p.setColor(Color.WHITE);
        }
        if (hasAllDayEvents) {
            cv.drawCircle(maxCoord, maxCoord, smallCircleRadius, p);
        } else {
            // Without an all-day ring, the normal-size disk gets a thin 1-pixel outline in a fixed
            // color.
            cv.drawCircle(maxCoord, maxCoord, normalCircleRadius, p);
            p.setColor(0xffa0a0a0);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.0f);
            cv.drawCircle(maxCoord, maxCoord, normalCircleRadius, p);
        }
        // On today the number color contrasts with todayColor via isDarkColor; days flagged in
        // dayEnabled use a fixed highlight color.
        if (today) {
            p.setColor(ColorUtils.isDarkColor(todayColor) ? Color.WHITE : 0xff202020);
        } else if (nonWeekday) {
            p.setColor(0xfff44336);
        } else {
            p.setColor(0xff757575);
        }
        p.setTextSize(normalCircleRadius);
        p.setStyle(Paint.Style.FILL);
        // Cell index minus the leading blanks, plus one, gives the day of month: cell 5 with
        // startPos 5 draws "1".
        drawCenteredText(cv, p, String.valueOf((dayNo + 1) - startPos), maxCoord, maxCoord);
        return bm;
    }

    /**
     * getTextBounds measures the glyph box relative to the baseline origin, so subtracting its
     * exact center places the text's visual center at (cx, cy). The shared bounds field is
     * overwritten on each call.
     */
    public void drawCenteredText(Canvas canvas, Paint paint, String text, float cx, float cy) {
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, cx - bounds.exactCenterX(), cy - bounds.exactCenterY(), paint);
    }
}
