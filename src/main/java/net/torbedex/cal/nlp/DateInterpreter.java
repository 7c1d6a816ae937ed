/*
 * Reads the free text of a calendar event entry and extracts a start, end, until date, duration,
 * all-day flag and recurrence from it. interpret() first rewrites the text with the rule set's
 * normalisation patterns, then collects time expressions (timexes) and hint phrases, and applies
 * each phrase in turn through applyRule, applyRecurrence or applyTimes. Those methods store
 * results in shared fields through setBoundaryDate and clearOverlapped. A phrase's character
 * length is its rank, and a longer overlapping phrase displaces a shorter one. Surviving phrases
 * are then drawn into the editable as image chips, with shiftIndex mapping positions back from the
 * rewritten text. The has/get accessors and toRecurrenceRule read the state left by the most
 * recent interpret() call.
 */
package net.torbedex.cal.nlp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.R;
import net.torbedex.cal.recurrence.RecurrenceBuilder;
import net.torbedex.cal.recurrence.RecurrenceRule;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

public class DateInterpreter {
    /**
     * Read from preferences in the constructor; while false, interpret() returns false without
     * touching the text.
     */
    private boolean enabled = false;

    /**
     * Slot a resolved date is written to; UNTIL is only accepted by setBoundaryDate once a
     * recurrence span exists.
     */
    public enum Boundary {FROM, TO, UNTIL}

    /**
     * When set, hints for end date, duration and all-day are skipped, and a start-time chip is
     * drawn only if a start-date chip exists too.
     */
    private boolean forwardOnly;
    private Context context;
    /**
     * Pixel limit for one chip; markSpan splits wider text at whitespace. The default of
     * Integer.MAX_VALUE means no splitting.
     */
    private int maxSpanWidth = Integer.MAX_VALUE;

    public void setMaxSpanWidth(int maxSpanWidth) {
        this.maxSpanWidth = maxSpanWidth;
    }

    /**
     * Accepts only an English default locale, the same case in which the constructor creates a
     * rule set; for any other language ruleSet stays null.
     */
    public static boolean isLanguageSupported() {
        String language = Locale.getDefault().getLanguage();
        switch (language.toUpperCase()) {
            case "EN":
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Supplies the normalisation patterns, the timex rules and the phrase hints used by
     * interpret(); null for unsupported languages.
     */
    private TimeSlots ruleSet;

    /**
     * The DateInterpreter handles all aspects of interpreting the NLP rule definitions
     * and using them to identify and evaluate natural language expressions applicable
     * to date/time processing.
     * @param forwardOnly when set, end date, duration and all-day phrases are ignored
     */
    public DateInterpreter(boolean forwardOnly, Context context)
    {
        this.context = context;
        this.forwardOnly = forwardOnly;

        String language = Locale.getDefault().getLanguage();
        // The shared preferences holder is filled here if nothing has set it yet, so the
        // constructor works before the activity has initialised it.
        if(CalActivity.prefs == null)
            CalActivity.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The interpreter is off unless the preference stored under this key is true.
        enabled = CalActivity.prefs.getBoolean("45", false);

        switch (language.toUpperCase()) {
            case "EN":
                ruleSet = new NaturalDateParser(context);
                break;

            default:
                ruleSet = null;
                break;
        }
    }

    /**
     * Returns true if at least one phrase changed a result. The text itself is changed only by
     * removing and adding spans: every ImageSpan is stripped and the chips for the current results
     * are drawn again.
     */
    public boolean interpret(SpannableStringBuilder editable)
    {
        boolean applied = false;

        // Returning here or on the next check skips the reset below, so the accessors still report
        // the previous round's results.
        if(!enabled)
            return false;

        if(ruleSet == null || editable.length() < 3)
            return false;

        // All ImageSpans are removed, including any not added by this class, so chips from the
        // last round do not stay behind on text that no longer matches.
        Object[] chips = editable.getSpans(0, editable.length(), ImageSpan.class);
        for(int i = 0; i < chips.length; i++)
        {
            editable.removeSpan(chips[i]);
        }
        // Per-round reset. A rank of -1 lies below every phrase length, so the first phrase found
        // for a slot always wins that slot.
        fromDateRank = -1;
        fromTimeRank = -1;
        toDateRank = -1;
        toTimeRank = -1;
        recurrenceRank = -1;
        recurrenceEnd = -1;
        timesRank = -1;
        fromDate = null;
        toDate = null;
        durationMillis = 0;
        fromDateSpan = null;
        fromTimeSpan = null;
        toDateSpan = null;
        toTimeSpan = null;
        durationSpan = null;
        recurrenceSpan = null;
        timesRule = null;
        untilDate = null;
        allDay = false;

        frequency = -1;
        countValue = -1;
        interval = -1;
        weekday = -1;
        weekdaySet = -1;
        month = -1;
        cursorDate = null;

        // Each replacement's start and length change are recorded so that shiftIndex can map
        // offsets in refstr back to the editable.
        replacementOffsets = new ArrayList<>();
        replacementStarts = new ArrayList<>();

        Log.e("NLP", "START INTERPRETATION ROUND =========================================================");
        // Only trailing whitespace is trimmed, so offsets in refstr line up with the editable
        // until a pattern replacement shifts them.
        String refstr = editable.toString().replaceFirst("\\s+$", "");

        // Patterns run one after another, each on the output of the previous one. For each match
        // the start and (matched length minus replacement length) are recorded. For example, a
        // 6-character match at index 4 replaced by 2 characters records start 4 and offset 4.
        // appendReplacement treats '$' and '\' in the replacement text as group references and
        // escapes.
        for(PatternEntry norm : ruleSet.patterns)
        {
            Matcher dm = norm.pattern.matcher(refstr);

            if (dm.find())
            {
                StringBuffer sb = new StringBuffer();
                do
                {
                    replacementStarts.add(dm.start());
                    replacementOffsets.add(dm.end() - dm.start() - norm.text.length());
                    dm.appendReplacement(sb, norm.text);
                }
                while (dm.find());
                dm.appendTail(sb);
                refstr = sb.toString();
            }
        }

        // All time expressions in the normalised text. AFTER and BEFORE relations and the cursor
        // lookups below search this list.
        timexes = ParsedMatch.findAll(ruleSet.rules, refstr);

        // Phrases are gathered hint by hint and, within a hint, in match order, and they are
        // applied in this order. Because a slot only changes for a strictly longer phrase, an
        // equal-length tie goes to the phrase applied first.
        ArrayList<ParsedPhrase> rules = new ArrayList<>();
        for (ParseHint pi : ruleSet.hints)
        {
            // With forwardOnly, these three fields are never collected, so they cannot set or
            // displace anything.
            if (forwardOnly && (pi.field == EventField.DATETO || pi.field == EventField.DURATION || pi.field == EventField.ALLDAY))
                continue;

            Matcher dm = pi.pattern.matcher(refstr);
            while (dm.find())
            {
                if(dm.start() > dm.end())
                    continue;

                ParsedPhrase r = new ParsedPhrase();
                r.start = dm.start();
                r.end = dm.end();
                r.field = pi.field;
                r.phrase = pi.phraseType;
                r.order = pi.order;
                r.relation = pi.relation;
                // The pattern source is kept only for the log lines.
                r.label = pi.pattern.toString();
                // Group 1 is kept only when the hint declares it. It carries the count or interval
                // text later passed to parseCount.
                if (pi.groupIndex == 1)
                    r.text = dm.group(1);
                else
                    r.text = null;
                rules.add(r);
            }
        }

        // Declared outside the loop so it carries over: a phrase whose relation is neither ABSENT,
        // AFTER nor BEFORE uses whatever timex the previous phrase left here.
        ParsedMatch timex = null;

        // now apply the rules in the order they were seen
        for(ParsedPhrase r: rules) {
            Log.e("NLP", "==============================");

            // clean up any whitespace at beginning or end of the phrase
            while(r.start < refstr.length() && r.start < r.end) {
                char ch = refstr.charAt(r.start);
                if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
                    r.start++;
                    continue;
                }
                break;
            }
            while(r.end > 0) {
                char ch = refstr.charAt(r.end - 1);
                if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
                    r.end--;
                    continue;
                }
                break;
            }

            // A phrase made only of whitespace collapses to an empty range at its end.
            if (r.end <= r.start) { // no printable text
                r.start = r.end;
                r.display = "";
            } else { // extract the printable text
                r.display = refstr.subSequence(r.start, r.end).toString();
            }

            switch(r.relation) {
                case ABSENT: {
                    timex = null;
                    break;
                }
                case AFTER: {
                    // match a timex that ends at the end of this span
                    timex = ParsedMatch.findEndingAt(timexes, refstr, r.end);
                    // With no matching timex the phrase is dropped entirely, including the log
                    // line at the end of the loop; the same holds for BEFORE.
                    if (timex != null)
                        r.end = timex.getEnd(); // extend the span to include the timex
                    else
                        continue;  // no timex? then no action
                    break;
                }
                case BEFORE: {
                    timex = ParsedMatch.findStartingAt(timexes, refstr, r.start);
                    if (timex != null)
                        r.start = timex.getStart(); // extend the span to include the timex
                    else
                        continue;  // no timex? then no action
                    break;
                }
                default:
                    // any other relation keeps the current timex
            }

            if (timex != null)
                Log.e("timex", "Date=" + timex.resolveText(ruleSet));

            switch (r.field) {
                case DATEFROM:
                case TIMEFROM:
                    // A SET timex on a start field becomes a recurrence, unless the phrase is
                    // RELMOD, which picks a single date. cursorMatch is the timex ending at the
                    // phrase end and supplies a time or date cursor.
                    if (timex != null && timex.getType() == ParsedMatch.MatchType.SET && r.phrase != PhraseType.RELMOD) {
                        ParsedMatch cursorMatch = ParsedMatch.findEndingAt(timexes, refstr, r.end);
                        applied |= this.applyRecurrence(r, timex, cursorMatch);
                    } else {
                        ParsedMatch cursorMatch = ParsedMatch.findEndingAt(timexes, refstr, r.end);
                        applied |= this.applyRule(Boundary.FROM, r, timex, cursorMatch);
                    }
                    break;

                case DATETO:
                case TIMETO:
                    // End phrases also take a cursor, so an end date followed by a time gets both
                    // parts.
                    applied |= this.applyRule(Boundary.TO, r, timex, ParsedMatch.findEndingAt(timexes, refstr, r.end));
                    break;

                case UNTILDATE:
                    // No cursor for until dates. setBoundaryDate ignores UNTIL unless a recurrence
                    // span is already set, so an until phrase applied before the recurrence phrase
                    // is lost.
                    applied |= this.applyRule(Boundary.UNTIL, r, timex, null);
                    break;

                case DURATION:
                    // Passed as TO, but applyRule's DURATION phrase branch stores durationMillis
                    // and returns before any boundary date is written.
                    applied |= this.applyRule(Boundary.TO, r, timex, null);
                    break;

                case RECURRENCY:
                    // Counts on recurrence fields go to applyTimes, which, unlike
                    // applyRecurrence's TIMES branch, does not check overlaps.
                    if (r.phrase == PhraseType.TIMES)
                        applied |= this.applyTimes(r, timex);
                    else
                        applied |= this.applyRecurrence(r, timex, ParsedMatch.findEndingAt(timexes, refstr, r.end));
                    break;

                case ALLDAY:
                    // All-day phrases are marked at once and are not tracked by clearOverlapped,
                    // unlike the other slots, which are drawn only after every phrase has been
                    // applied.
                    allDay = true;
                    markSpan(editable, r, R.drawable.ic_full_day_small, R.drawable.oval_green);
                    applied = true;
                    break;
            }
            Log.e("NLP", "Rule matched=" + r.display + "\n" + r.label);
        }

        // anything found?
        if (applied) {
            if (this.recurrenceSpan != null) {
                // The start is rebuilt when a recurrence exists, when no start-date phrase exists
                // or recurrenceEnd exceeds its rank, and when the start is missing or under one
                // day of millis (a time of day with no date). The base date is toDate, else
                // cursorDate, else today, and the old time of day is added. For example, "every
                // monday at 9" may hold 32,400,000 ms (09:00) and a cursor on next Monday, giving
                // next Monday 09:00.
                if ((this.fromDateSpan == null || this.recurrenceEnd > this.fromDateRank) && (this.fromDate == null || this.fromDate.getMillis() < DateUtils.DAY_IN_MILLIS)) {
                    // The cast is lossless because this branch is only taken when the value is
                    // below 86,400,000.
                    int time = (this.fromDate == null) ? 0 : (int)this.fromDate.getMillis();
                    if (this.toDate != null) {
                        this.fromDate = this.toDate;
                    } else if (this.cursorDate != null) {
                        this.fromDate = this.cursorDate;
                    } else {
                        this.fromDate = new TimePoint().withZone(DateTimeZone.UTC).startOfDay();
                    }
                    this.fromDate = this.fromDate.plusMillis(time);
                    // With no end, the end becomes the start, one hour later if a time is set. It
                    // is ranked with recurrenceRank so that hasToDate and hasToTime report it.
                    if (this.toDate == null) {
                        this.toDate = this.fromDate;
                        if (this.toDate.isTimeSet()) {
                            this.toDate = this.toDate.plusHours(1);
                            this.toTimeRank = this.recurrenceRank;
                        }
                        this.toDateRank = this.recurrenceRank;
                    }
                    // Ranks borrowed from the recurrence make hasFromDate and hasFromTime true
                    // even though no start phrase was found.
                    if (this.fromDate.hasTimeComponent()) {
                        this.fromDateRank = this.recurrenceRank;
                    }
                    if (this.fromDate.isTimeSet()) {
                        this.fromTimeRank = this.recurrenceRank;
                    }
                }
                markSpan(editable, this.recurrenceSpan, R.drawable.ic_recurring_small, R.drawable.oval_blue);
                if (this.timesRule != null)
                    markSpan(editable, this.timesRule, R.drawable.ic_recurring_small, R.drawable.oval_blue);
            }
            // Boundary chips are drawn only now, after all overlaps are settled, so displaced
            // phrases never get a chip.
            if (this.fromDateSpan != null)
                markBoundary(editable, Boundary.FROM, false, this.fromDateSpan);
            if (this.fromTimeSpan != null && ( ! forwardOnly || this.fromDateSpan != null))
                markBoundary(editable, Boundary.FROM, true, this.fromTimeSpan);
            // A duration chip takes the place of both end chips.
            if (this.durationSpan != null) {
                markBoundary(editable, Boundary.TO, true, this.durationSpan);
            } else {
                if (this.toDateSpan != null)
                    markBoundary(editable, Boundary.TO, false, this.toDateSpan);
                if (this.toTimeSpan != null)
                    markBoundary(editable, Boundary.TO, true, this.toTimeSpan);
            }
        }

        Log.e("NLP", "END INTERPRETATION ROUND ===========================================================");


        return applied;
    }

    ArrayList<ParsedMatch> timexes;
    ArrayList<Integer> replacementStarts;
    ArrayList<Integer> replacementOffsets;

    /**
     * Maps an index in the normalised text back to the editable. Each recorded replacement that
     * starts before the running shifted index adds its length change. Example: a replacement at 4
     * that removed 4 characters turns index 10 into 14. A total of zero or less leaves the index
     * unchanged.
     */
    private int shiftIndex(int idx)
    {
        int offset = 0;
        for(int i = 0; i < this.replacementStarts.size(); i++)
        {
            if(this.replacementStarts.get(i) < idx + offset)
                offset += this.replacementOffsets.get(i);
        }
        if (offset > 0)
            idx = idx + offset;
        return idx;
    }

    private TimePoint fromDate;
    private TimePoint toDate;
    /**
     * Set only for UNTIL phrases, at the last millisecond of the matched day.
     */
    private DateTime untilDate;
    private long durationMillis;
    private boolean allDay;
    /**
     * Period in days: 1, 7, 30 or 365. toRecurrenceRule turns these into DAILY, WEEKLY, MONTHLY or
     * YEARLY and returns null for any other value.
     */
    private int frequency;
    /**
     * -1 means not given; toRecurrenceRule writes INTERVAL only when the value is above 1.
     */
    private int interval;
    private int weekday;
    /**
     * Set code for the weekend or weekday groups, used when no single weekday is set.
     */
    private int weekdaySet;
    private int month;
    private int countValue;
    /**
     * Unit code used by toRecurrenceRule to turn a count per unit into a count of periods; -1
     * means the count is already in periods.
     */
    private int countUnit;
    /**
     * Candidate first occurrence of a recurrence; interpret() uses it as the start date when no
     * start date phrase applies.
     */
    private TimePoint cursorDate;

    /**
     * The phrase currently holding each slot. It is compared by clearOverlapped and used to draw
     * the chips.
     */
    private ParsedPhrase fromDateSpan;
    private ParsedPhrase fromTimeSpan;
    private ParsedPhrase toDateSpan;
    private ParsedPhrase toTimeSpan;
    private ParsedPhrase recurrenceSpan;
    private ParsedPhrase timesRule;
    private ParsedPhrase durationSpan;

    /**
     * Length of the phrase currently holding each slot, or -1 when the slot is empty.
     */
    private int fromDateRank;
    private int fromTimeRank;
    private int toDateRank;
    private int toTimeRank;
    private int recurrenceRank;
    private int timesRank;
    /**
     * Length of the cursor plus timex, or of the timex alone, or 1. interpret() compares it with
     * fromDateRank to decide whether the recurrence supplies the start.
     */
    private int recurrenceEnd;

    /**
     * Resolves a date for one phrase, merges a following cursor into it, and stores it through
     * setBoundaryDate. Returns false if nothing resolved or the slot rejected it. Durations are
     * stored directly and return early.
     */
    boolean applyRule(Boundary pos, ParsedPhrase r, ParsedMatch timex, ParsedMatch cursorMatch) {
        TimePoint date = null;
        boolean applied = false;
        boolean verify = true;

        switch(r.phrase) {
            // Orders -1, 0 and 1 are fixed offsets from today's start in UTC. Any other order
            // needs a timex that resolves, otherwise nothing is applied.
            case SIMPLE:
                date = new TimePoint().withZone(DateTimeZone.UTC).startOfDay();
                switch (r.order) {
                    case -1:
                        date = date.plusDays(-1); //yesterday
                        verify = false;
                        break;
                    case 0:
                        verify = false; //today
                        break;
                    case 1:
                        date = date.plusDays(1); //tomorrow
                        verify = false;
                        break;
                    default:
                        if (timex != null) {
                            date = timex.resolve(ruleSet);
                            if (date == null)
                                return applied;
                        } else {
                            return applied;
                        }
                }

                //does the verb phrase have a cursor?
                if(timex != null && !verify)
                {
                    TimePoint customTime = timex.resolve(ruleSet);
                    if(customTime != null && customTime.getMillis() < DateUtils.DAY_IN_MILLIS)
                    {
                        date = date.plusMillis((int)customTime.getMillis());
                    }
                }
                break;

            case DURATION: {
                // timex must be non-null here. Units map to fixed lengths: fortnight 14 days,
                // month 30, quarter 90, year 364 (31,449,600,000 ms). For example, "2 hours" gives
                // 7,200,000 ms. Any other unit code leaves durationMillis unchanged.
                if (timex.getType() == ParsedMatch.MatchType.UNIT && timex.getAmount() > 0) {
                    if (timex.getIntPayload() == 5) // minutes
                        this.durationMillis = DateUtils.MINUTE_IN_MILLIS * timex.getAmount();
                    else if (timex.getIntPayload() == 4) // hours
                        this.durationMillis = DateUtils.HOUR_IN_MILLIS * timex.getAmount();
                    else if (timex.getIntPayload() == 3) // days
                        this.durationMillis = DateUtils.DAY_IN_MILLIS * timex.getAmount();
                    else if (timex.getIntPayload() == 8) // weeks
                        this.durationMillis = DateUtils.WEEK_IN_MILLIS * timex.getAmount();
                    else if (timex.getIntPayload() == 9) // fortnights
                        this.durationMillis = 1209600000L * timex.getAmount();
                    else if (timex.getIntPayload() == 2) // 30-day months
                        this.durationMillis = 2592000000L * timex.getAmount();
                    else if (timex.getIntPayload() == 10) // 90-day quarters
                        this.durationMillis = 7776000000L * timex.getAmount();
                    else if (timex.getIntPayload() == 1) // 364-day years
                        this.durationMillis = 31449600000L * timex.getAmount();
                    // durationMillis is already overwritten at this point, even if a longer
                    // overlapping phrase now blocks the span and hasDuration stays false.
                    if (!clearOverlapped(r, r.length())) {
                        this.durationSpan = r;
                        return true;
                    }
                }
                return applied;
            }

            // timex must be non-null. startPoint is today's start in UTC and is the base for the
            // relative cases.
            case RELMOD: {
                date = timex.resolve(ruleSet);
                TimePoint startPoint = new TimePoint().withZone(DateTimeZone.UTC).startOfDay();
                switch (timex.getType()) {
                    // DATETIME has no code of its own and falls through into the MONTH handling.
                    case DATETIME: {
                    }
                    case MONTH: {
                        if (date == null)
                            return applied;
                        // Order MAX_VALUE or MIN_VALUE means next or last: a past date moves
                        // forward a year, or a future one back a year. For example, "next January"
                        // said in March resolves to a January already past and is moved to the
                        // following year. Any other non-zero order shifts the date by that many
                        // days.
                        if (r.order == Integer.MAX_VALUE || r.order == Integer.MIN_VALUE) {
                            //next or last example: next January - if it's not January, add 1 year
                            if (r.order > 0 && date.isInPast())
                                date = date.plusYears(1);
                            else if (r.order < 0 && date.isInFuture())
                                date = date.plusYears(-1);
                        } else if (r.order != 0)
                            date = date.plusDays(r.order);
                        break;
                    }
                    case WEEKDAY: {
                        // Always steps at least one day before testing, so the matched weekday
                        // said on that same weekday gives the day a week away. An order of zero or
                        // below searches backwards. The payload is compared with the day-of-week
                        // value.
                        date = startPoint;
                        do {
                            if (r.order > 0)
                                date = date.plusDays(1);
                            else
                                date = date.plusDays(-1);
                        } while (date.getDayOfWeek() != timex.getIntPayload());
                        break;
                    }
                    case INSTANT: {
                        // next/last markers are reduced to a one-step order so the comparisons
                        // below can use them.
                        if (r.order == Integer.MIN_VALUE)
                            r.order = -1;
                        else if (r.order == Integer.MAX_VALUE)
                            r.order = 1;

                        switch (timex.getIntPayload()) {
                            case 11:
                            case 12:
                            case 13:
                            case 19:
                            case 21:
                            case 22:
                            case 23:
                            case 30: {
                                // keep the hour of the matched instant on the chosen day
                                TimePoint slot = date;
                                long now = new DateTime().withZoneRetainFields(DateTimeZone.UTC).withDate(1970, 1, 1).getMillis();
                                startPoint.setHasTime(true);
                                if ((r.order > 1) || (r.order == 1 && now > date.getMillis())) {
                                    date = startPoint.plusDays(r.order);
                                } else if ((r.order < -1) || (r.order == -1 && now < date.getMillis())) {
                                    date = startPoint.plusDays(r.order);
                                } else {
                                    date = startPoint;
                                }
                                date = date.withTime(true, slot.getHour(), 0, 0, 0);
                                break;
                            }
                            case 20: {
                                date = startPoint;
                                startPoint.setHasTime(true);
                                // Negative orders move one step toward zero before the day shift,
                                // so order -1 gives today and order 1 gives tomorrow.
                                if (r.order < 0) r.order++;
                                if (r.order > 1) {
                                    date = startPoint.plusDays(r.order);
                                } else if (r.order < -1) {
                                    date = startPoint.plusDays(r.order);
                                } else {
                                    date = startPoint.plusDays(r.order);
                                }
                                break;
                            }
                            case 27: // yesterday
                                date = startPoint.plusDays(-1);
                                break;
                            case 28:
                                // Keeps the resolved timex value as it is.
                                break;
                            case 29: // tomorrow
                                date = startPoint.plusDays(1);
                                break;
                        }

                        break;
                    }
                    case SET: {
                        // The payload is cast to Integer. Codes other than these two leave
                        // startPoint at today.
                        switch ((Integer) timex.getPayload()) {
                            case 31: // weekend
                                // For a non-zero order, first walk off the current weekend, then
                                // on to the nearest weekend day in that direction. For example,
                                // Sunday with order 1 goes to Monday, then on to Saturday. Order 0
                                // on a weekend keeps today.
                                if (r.order != 0) {
                                    while (startPoint.getDayOfWeek() == DateTimeConstants.SATURDAY || startPoint.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                                        if (r.order > 0)
                                            startPoint = startPoint.plusDays(1);
                                        else
                                            startPoint = startPoint.plusDays(-1);
                                    }
                                }
                                while (startPoint.getDayOfWeek() != DateTimeConstants.SATURDAY && startPoint.getDayOfWeek() != DateTimeConstants.SUNDAY) {
                                    if (r.order >= 0)
                                        startPoint = startPoint.plusDays(1);
                                    else
                                        startPoint = startPoint.plusDays(-1);
                                }
                                break;
                            case 32: // weekdays
                                //skip weekend
                                if (startPoint.getDayOfWeek() == DateTimeConstants.SATURDAY) {
                                    if (r.order >= 0)
                                        startPoint = startPoint.plusDays(2);
                                    else
                                        startPoint = startPoint.plusDays(-1);
                                } else if (startPoint.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                                    if (r.order >= 0)
                                        startPoint = startPoint.plusDays(1);
                                    else
                                        startPoint = startPoint.plusDays(-2);
                                } else if (startPoint.getDayOfWeek() == DateTimeConstants.FRIDAY) {
                                    if (r.order >= 0)
                                        startPoint = startPoint.plusDays(3);
                                    else
                                        startPoint = startPoint.plusDays(-1);
                                } else if (startPoint.getDayOfWeek() == DateTimeConstants.MONDAY) {
                                    if (r.order >= 0)
                                        startPoint = startPoint.plusDays(1);
                                    else
                                        startPoint = startPoint.plusDays(-3);
                                } else {
                                    if (r.order >= 0)
                                        startPoint = startPoint.plusDays(1);
                                    else
                                        startPoint = startPoint.plusDays(-1);
                                }
                                break;
                        }
                        date = startPoint;
                        break;
                    }
                    case UNIT: {
                        // hours and minutes count from the current time
                        if (timex.getIntPayload() == 4 || timex.getIntPayload() == 5) {
                            startPoint = new TimePoint(true).withZone(DateTimeZone.UTC).withSecond(0).withMillis(0);
                        }
                        // An amount of zero or less applies nothing. An unknown unit with a
                        // positive amount yields today.
                        if (timex.getAmount() > 0) {
                            if (timex.getIntPayload() == 5)
                                date = startPoint.plusMinutes(timex.getAmount());
                            else if (timex.getIntPayload() == 4)
                                date = startPoint.plusHours(timex.getAmount());
                            else if (timex.getIntPayload() == 3)
                                date = startPoint.plusDays(timex.getAmount());
                            else if (timex.getIntPayload() == 8)
                                date = startPoint.plusWeeks(timex.getAmount());
                            else if (timex.getIntPayload() == 9)
                                date = startPoint.plusWeeks(timex.getAmount() * 2);
                            else if (timex.getIntPayload() == 2)
                                date = startPoint.plusMonths(timex.getAmount());
                            else if (timex.getIntPayload() == 10)
                                date = startPoint.plusMonths(timex.getAmount() * 3);
                            else if (timex.getIntPayload() == 1)
                                date = startPoint.plusYears(timex.getAmount());
                            else
                                date = startPoint;
                        } else
                            return applied;
                        break;
                    }
                }
                break;
            }
        }

        if(date != null) {
            // The cursor may extend r.end, so the stored span, its rank and its chip include the
            // trailing time.
            if(cursorMatch != null)
                date = adjustCursor(r, date, cursorMatch.resolve(ruleSet), cursorMatch.getEnd());

            applied = setBoundaryDate(date, pos, r);
        }
        return applied;
    }

    /**
     * Merges a following timex into date and, when it is used, extends the phrase to the cursor's
     * end. If date has no time set and the cursor is a time of day under one day of millis, the
     * cursor's hour and minute are taken. For example, "tomorrow" plus a cursor of 37,800,000 ms
     * gives tomorrow 10:30. Otherwise, if date lacks a date part and the cursor has one, the
     * cursor's date is used with date's hour and minute. A null cursor leaves date unchanged.
     */
    private TimePoint adjustCursor(ParsedPhrase r, TimePoint date, TimePoint cursor, int end) {
        if(cursor != null) {
            if (!date.isTimeSet() && cursor.getMillis() < DateUtils.DAY_IN_MILLIS) {
                r.end = end;
                date = date.withTime(true, cursor.getHour(), cursor.getMinute(), 0, 0);
            } else if (!date.hasTimeComponent() && cursor.hasTimeComponent()) {
                r.end = end;
                date = cursor.withTime(true, date.getHour(), date.getMinute(), 0, 0);
            }
        }
        return date;
    }

    /**
     * Records recurrence parts from one phrase. The call is refused at once if a recurrence phrase
     * at least as long is already held.
     */
    boolean applyRecurrence(ParsedPhrase r, ParsedMatch timex, ParsedMatch cursorMatch) {
        if(recurrenceSpan != null && recurrenceRank >= r.length())
           return false;

        switch (r.phrase) {
            // The phrase order is taken as the period in days and is stored before the length
            // checks, so a rejected phrase still changes frequency.
            case FREQUENCY: {
                this.frequency = r.order;
                if(r.length() <= 0 || r.length() <= recurrenceRank)
                    break;

                this.recurrenceRank = r.length();
                this.recurrenceSpan = r;

                if(cursorMatch != null)
                {
                    this.cursorDate = adjustCursor(r, new TimePoint().withZone(DateTimeZone.UTC).startOfDay(), cursorMatch.resolve(ruleSet), cursorMatch.getEnd());
                    this.recurrenceSpan.end = cursorMatch.getEnd();
                    // Rank used by interpret(): the length of the cursor plus the timex.
                    this.recurrenceEnd = cursorMatch.length() + (timex != null ? timex.length() : 0);
                }
                else
                {
                    cursorDate = new TimePoint().withZone(DateTimeZone.UTC).startOfDay();
                    this.recurrenceEnd = 1;
                }
                return true;
            }
            // With group text, the text is the count and the order is the unit. Without it, the
            // order is the count itself, counted in recurrence periods.
            case TIMES: {
                if(r.text != null)
                {
                    this.countValue = parseCount(r.text);
                    this.countUnit = r.order;
                }
                else
                {
                    this.countValue = r.order;
                    this.countUnit = -1;
                }

                if(r.length() <= timesRank)
                    break;

                this.timesRank = r.length();
                this.timesRule = r;
                return true;
            }

            case SIMPLE:
            // timex must be non-null on this path, since it is read for order 1 and by the switch
            // below. For example, "every 3 weeks" with group text "3" gives interval 3.
            case FREQMOD: {
                boolean valid = true;
                if(r.text != null)
                {
                    //custom frequency, e.g. every 3
                    this.interval = parseCount(r.text);
                }
                else if(r.order == Integer.MAX_VALUE)
                {
                    //null frequency is every 1
                    this.interval = -1;
                }
                else if(r.order == 1 && timex.getAmount() > 1)
                {
                    //every other counted with phrase of X
                    this.interval = timex.getAmount();
                }
                else
                {
                    this.interval = r.order;
                }

                // frequency holds the period length in days: 1, 7, 30 or 365
                switch(timex.getType())
                {
                    case SET:
                    {
                        // Weekly over a day group. The cursor moves from today to the first day in
                        // the group: the next Saturday for weekends, or Monday when today falls on
                        // a weekend for weekdays.
                        this.weekdaySet = (Integer) timex.getPayload();
                        this.frequency = 7;
                        this.cursorDate = new TimePoint().withZone(DateTimeZone.UTC).startOfDay();

                        switch((Integer) timex.getPayload()) {
                            case 31: // weekends
                                while(this.cursorDate.getDayOfWeek() != DateTimeConstants.SATURDAY
                                        && this.cursorDate.getDayOfWeek() != DateTimeConstants.SUNDAY)
                                    this.cursorDate = this.cursorDate.plusDays(1);
                                break;
                            case 32: // weekdays
                                if(this.cursorDate.getDayOfWeek() == DateTimeConstants.SATURDAY)
                                    this.cursorDate = this.cursorDate.plusDays(2);
                                else if(this.cursorDate.getDayOfWeek() == DateTimeConstants.SUNDAY)
                                    this.cursorDate = this.cursorDate.plusDays(1);
                                break;
                        }
                        break;
                    }
                    case UNIT:
                    {
                        int unit = (Integer) timex.getPayload();

                        switch(unit) {
                            case 1: // year
                                this.frequency = 365;
                                break;
                            case 2: // month
                                this.frequency = 30;
                                break;
                            case 3: // day
                                this.frequency = 1;
                                break;
                            case 8: // week
                                this.frequency = 7;
                                break;
                            case 9: // fortnight
                                // "every fortnight" becomes weekly with interval max(-1, 1) * 2 =
                                // 2; "every 3 fortnights" gives 6.
                                this.frequency = 7;
                                // An interval left at -1 (not given) counts as 1.
                                this.interval = Math.max(this.interval, 1) * 2;
                                break;
                            case 10: // quarter
                                this.frequency = 30;
                                // A quarter becomes monthly with the interval tripled, so an
                                // interval that was not given gives 3.
                                this.interval = Math.max(this.interval, 1) * 3;
                                break;
                            default:
                                // silently ignore unimplemented units
                                valid = false;
                                break;
                        }
                        this.cursorDate = new TimePoint().withZone(DateTimeZone.UTC).startOfDay();
                        break;
                    }
                    case MONTH: {
                        //a month specified, e.g. "...on January"
                        this.month = timex.getIntPayload();
                        this.frequency = 365;
                        this.cursorDate = new TimePoint().withZone(DateTimeZone.UTC).startOfDay();

                        while(this.cursorDate.getMonth() != month)
                            this.cursorDate = this.cursorDate.plusMonths(1);
                        this.cursorDate = this.cursorDate.withDayOfMonth(timex.getAmount());
                        break;
                    }
                    case WEEKDAY: {
                        // Weekly on that day. The cursor is today if today matches, otherwise the
                        // next such day, unlike RELMOD, which always moves at least a day.
                        this.weekday = timex.getIntPayload();
                        this.frequency = 7;
                        this.cursorDate = new TimePoint().withZone(DateTimeZone.UTC).startOfDay();

                        while(this.cursorDate.getDayOfWeek() != weekday)
                            this.cursorDate = this.cursorDate.plusDays(1);
                        break;
                    }
                    case DATETIME: {
                        this.frequency = 365;
                        this.cursorDate = timex.resolve(ruleSet);
                        break;
                    }
                    default:
                        valid = false;
                        break;
                }

                int size = r.length();
                // Rejected if invalid, empty, not longer than the held recurrence, or blocked by a
                // longer or equal overlapping item. frequency, interval and cursorDate set above
                // stay changed even then.
                if(!valid || size <= 0 || size <= this.recurrenceRank || clearOverlapped(r, size)) {
                    break;
                }

                this.recurrenceRank = r.length();
                this.recurrenceSpan = r;

                // The stored span is stretched to the end of the cursor or timex, so its chip and
                // later overlap tests cover the full expression.
                if(cursorMatch != null)
                {
                    this.cursorDate = adjustCursor(r, this.cursorDate, cursorMatch.resolve(ruleSet), cursorMatch.getEnd());
                    this.recurrenceSpan.end = cursorMatch.getEnd();
                    this.recurrenceEnd = cursorMatch.length() + (timex != null ? timex.length() : 0);
                }
                else if(timex != null)
                {
                    this.recurrenceSpan.end = timex.getEnd();
                    this.recurrenceEnd = timex.length();
                }
                else
                {
                    cursorDate = new TimePoint().withZone(DateTimeZone.UTC).startOfDay();
                    this.recurrenceEnd = 1;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a repeat count when no count phrase is held or this one is strictly longer. timesRank
     * and timesRule are shared with UNTIL dates, so an until phrase and a count phrase compete for
     * the same slot.
     */
    boolean applyTimes(ParsedPhrase r, ParsedMatch timex) {
        boolean applied = true;
        if(timesRule == null || timesRank < r.length()) {
            // apply the new count
            if(r.text != null)
            {
                this.countValue = parseCount(r.text);
                this.countUnit = r.order;
            }
            else
            {
                this.countValue = r.order;
                this.countUnit = -1;
            }
            this.timesRank = r.length();
            this.timesRule = r;
        }
        else
            applied = false;
        return applied;
    }

    /**
     * Returns 1 for null text. Otherwise the first normalisation pattern that matches a non-empty
     * prefix supplies its replacement text as the value, and that text must parse as an integer
     * because only the later parse is caught. Text that is itself a plain integer overrides this,
     * so "3" gives 3.
     */
    private int parseCount(String text)
    {
        int value = 1;
        if(text != null)
        {
            for (PatternEntry norm : ruleSet.patterns)
            {
                Matcher dm = norm.pattern.matcher(text);

                if (dm.find() && dm.start() == 0 && dm.end() > dm.start())
                {
                    value = Integer.valueOf(norm.text);
                    break;
                }
            }
            try
            {
                value = Integer.valueOf(text);
            }
            catch(NumberFormatException nfex)
            {
                // not a plain number, keep the pattern value
            }
        }
        return value;
    }

    /**
     * Draws a start chip (green) or end chip (red). UNTIL draws nothing. For time chips the field
     * is re-tagged so the span records TIMEFROM or TIMETO.
     */
    private void markBoundary(SpannableStringBuilder editable, Boundary boundary, boolean timeOnly, ParsedPhrase r)
    {
        int bgcolor, icon;

        if(boundary == Boundary.FROM)
        {
            bgcolor = R.drawable.oval_green;
            icon = R.drawable.ic_event_start;
        }
        else if(boundary == Boundary.TO)
        {
            bgcolor = R.drawable.oval_red;
            icon = R.drawable.ic_event_end;
        }
        else
            return;

        // A start field, DATEFROM or TIMEFROM, becomes TIMEFROM, and every other field is stored
        // as TIMETO.
        if(timeOnly)
        {
            if(r.field == EventField.DATEFROM || r.field == EventField.TIMEFROM)
                r.field = EventField.TIMEFROM;
            else
                r.field = EventField.TIMETO;
        }

        markSpan(editable, r, icon, bgcolor);
    }

    /**
     * Turns one phrase into ImageSpan chips over the mapped editable range. It does nothing if an
     * existing chip already covers the whole range. Text is split at newlines, and only the first
     * piece carries the icon.
     */
    private void markSpan(SpannableStringBuilder editable, ParsedPhrase r, int iconResId, int bgcolor)
    {
        Object[] chips;
        int start = shiftIndex(r.start);
        int end = shiftIndex(r.end);

        chips = editable.getSpans(0, editable.length(), ImageSpan.class);

        for(int i = 0; i < chips.length; i ++)
        {
            int s = editable.getSpanStart(chips[i]);
            int e = editable.getSpanEnd(chips[i]);

            // Only full containment counts; a partly overlapping chip does not stop a new one.
            if(start >= s && end <= e)
            {
                //placeholder chip is already in place
                return;
            }
        }
        BitmapDrawable textImg;

        int startDraw = start;
        int endDraw;
        do {
            endDraw = startDraw + 1;
            while (endDraw < end && editable.charAt(endDraw) != '\n') {
                endDraw++;
            }

            textImg = makeChip(editable.subSequence(startDraw, endDraw), startDraw == start ? iconResId : -1, bgcolor);

            // A piece wider than maxSpanWidth is cut back to the last whitespace before its end
            // and re-rendered, cutting further until it fits. For example, "every monday at 9" may
            // become "every monday at", then "every monday". With no usable whitespace, the
            // shortest piece tried is kept even though it is too wide.
            if (textImg.getIntrinsicWidth() > maxSpanWidth) {
                int len = editable.subSequence(startDraw, endDraw).length() + startDraw;
                int tmpEndDraw = endDraw;
                endDraw = len - 1;
                //line is too wide to fit as a chip, chop the text into smaller blocks
                do {
                    if (endDraw > startDraw) {
                        char ch = editable.charAt(endDraw);
                        if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                            endDraw--;
                            continue;
                        }
                    }
                    if (endDraw <= startDraw) {
                        endDraw = tmpEndDraw;
                        break;
                    }
                    textImg = makeChip(editable.subSequence(startDraw, endDraw), startDraw == start ? iconResId : -1, bgcolor);
                    if (textImg.getIntrinsicWidth() <= maxSpanWidth) {
                        break;
                    }
                    tmpEndDraw = endDraw;
                    endDraw--;
                } while (true);
            }

            // start and end are the whole phrase, so editing inside any one piece removes every
            // ParseSpan of the phrase.
            editable.setSpan(new ParseSpan(textImg, 0, r.field) {
                @Override
                public void applyEdit(Editable editable) {
                    Object[] chips = editable.getSpans(start, end, ParseSpan.class);

                    for (int i = 0; i < chips.length; i++) {
                        editable.removeSpan(chips[i]);
                    }
                }
            }, startDraw, endDraw, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The +1 skips the whitespace or newline at the cut, so that character gets no chip.
            startDraw = endDraw + 1;
        } while(endDraw < end);
    }

    /**
     * Renders the text as a white, bold, 16sp label on the given background drawable, with an
     * optional left icon (-1 means none). Bounds are set to the intrinsic size so the ImageSpan
     * lays it out at that size.
     */
    private BitmapDrawable makeChip(CharSequence text, int icon, int bgcolor)
    {
        TextView t = new TextView(this.context);
        t.setText(text);
        t.setTextColor(Color.WHITE);
        t.setTextSize(16);
        t.setTypeface(null, Typeface.BOLD);
        t.setBackgroundResource(bgcolor);


        if(icon != -1)
        {
            t.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }

        BitmapDrawable textImg = renderToDrawable(t);

        textImg.setBounds(0, 0, textImg.getIntrinsicWidth(), textImg.getIntrinsicHeight());

        return textImg;
    }

    private BitmapDrawable renderToDrawable(View view) {
        // Measuring with UNSPECIFIED gives the view its natural, unconstrained size before it is
        // laid out.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bitMap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitMap);
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);

        view.setDrawingCacheEnabled(true);

        // The returned drawable wraps a mutable ARGB_8888 copy of the drawing cache, so destroying
        // the cache afterwards does not affect it.
        Bitmap cacheBmp = view.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);

        view.destroyDrawingCache();

        return new BitmapDrawable(context.getResources(), cacheBmp);
    }

    /**
     * Writes a resolved date into one slot, using the phrase length as rank. A time part and a
     * date part each replace only their own half of an existing value, and only for a strictly
     * longer phrase. For example, "at 10" (5 chars) sets 10:00, and a later "friday" (6 chars)
     * sets the day while keeping 10:00. isTimeSet() is taken as the time flag and
     * hasTimeComponent() as the date flag.
     */
    private boolean setBoundaryDate(TimePoint date, Boundary boundary, ParsedPhrase r)
    {
        boolean applied = false;

        int rank = r.length();

        if((boundary != Boundary.UNTIL || this.recurrenceSpan != null)
                && ! this.clearOverlapped(r, rank))
        {
            boolean timeComponent = date.isTimeSet();
            boolean dateComponent = date.hasTimeComponent();

            if(boundary == Boundary.FROM)
            {
                if(timeComponent && rank > this.fromTimeRank)
                {
                    if(this.fromDate == null)
                        this.fromDate = date;
                    else
                        this.fromDate = this.fromDate.withTime(true, date.getHour(), date.getMinute(), 0, 0);

                    this.fromTimeRank = rank;
                    this.fromTimeSpan = r;
                    applied = true;
                    Log.e("NLP", "FROM TIME SET=" + this.fromDate + "origin=" + r.display + " value=" + r.length() + " rule=" + r.label);
                }
                if(dateComponent && rank > this.fromDateRank)
                {
                    if(this.fromDate == null)
                        this.fromDate = date;
                    else
                        this.fromDate = this.fromDate.withDate(date.getYear(), date.getMonth(), date.getDayOfMonth());

                    this.fromDateRank = rank;
                    this.fromDateSpan = r;
                    applied = true;
                    Log.e("NLP", "FROM DATE SET=" + this.fromDate + "origin=" + r.display + " value=" + r.length() + " rule=" + r.label);
                }

                // A time span that is the date span or lies inside it gets no chip of its own. Its
                // rank is kept, so hasFromTime still reports it.
                if (this.fromDateSpan == this.fromTimeSpan
                        || (this.fromDateSpan != null && this.fromTimeSpan != null
                        && this.fromTimeSpan.start >= this.fromDateSpan.start
                        && this.fromTimeSpan.end <= this.fromDateSpan.end))
                {
                    this.fromTimeSpan = null;
                }
            }
            else if(boundary == Boundary.TO)
            {
                if(timeComponent && rank > this.toTimeRank) {
                    if(this.toDate == null)
                        this.toDate = date;
                    else
                        this.toDate = this.toDate.withTime(true, date.getHour(), date.getMinute(), 0, 0);

                    this.toTimeRank = rank;
                    this.toTimeSpan = r;
                    applied = true;
                    Log.e("NLP", "TO TIME SET=" + this.toDate + "origin=" + r.display + " value=" + r.length() + " rule=" + r.label);
                }
                if(dateComponent && rank > this.toDateRank) {
                    if(this.toDate == null)
                        this.toDate = date;
                    else
                        this.toDate = this.toDate.withDate(date.getYear(), date.getMonth(), date.getDayOfMonth());

                    this.toDateRank = rank;
                    this.toDateSpan = r;
                    applied = true;
                    Log.e("NLP", "TO DATE SET=" + this.toDate + "origin=" + r.display + " value=" + r.length() + " rule=" + r.label);
                }

                // The same rule as for the start: a time inside the end date span gets no chip of
                // its own.
                if (this.toDateSpan == this.toTimeSpan
                        || (this.toDateSpan != null && this.toTimeSpan != null
                        && this.toTimeSpan.start >= this.toDateSpan.start
                        && this.toTimeSpan.end <= this.toDateSpan.end))
                {
                    this.toTimeSpan = null;
                }
            }
            else //if(boundary == Boundary.UNTIL)
            {
                // The until date takes the last millisecond of its day and uses the count's rank
                // and slot.
                if(dateComponent && rank > this.timesRank)
                {
                    this.untilDate = date.getTime().withTime(23, 59, 59, 999);
                    this.timesRank = r.length();
                    this.timesRule = r;
                    applied = true;
                }
            }
        }
        return applied;
    }

    /**
     * Drops recognized elements overlapping the provided phrase when they rank lower than it.
     * Returns true if an overlapping element ranks at least as high, leaving everything in place
     * from that element on.
     */
    private boolean clearOverlapped(ParsedPhrase r, int rank)
    {
        // Checks run in a fixed order and stop at the first blocker, so items cleared before it
        // stay cleared. A phrase already stored in a slot overlaps itself at equal length and is
        // refused.
        if(this.recurrenceSpan != null && overlaps(r, this.recurrenceSpan))
        {
            if(this.recurrenceSpan.length() >= rank)
                return true;
            this.recurrenceSpan = null;
            this.recurrenceRank = -1;
        }

        if(this.fromDateSpan != null && overlaps(r, this.fromDateSpan))
        {
            if(this.fromDateSpan.length() >= rank)
                return true;
            this.fromDateSpan = null;
            this.fromDateRank = -1;
        }
        if(this.fromTimeSpan != null && overlaps(r, this.fromTimeSpan))
        {
            if(this.fromTimeSpan.length() >= rank)
                return true;
            this.fromTimeSpan = null;
            this.fromTimeRank = -1;
        }

        if(this.toDateSpan != null && overlaps(r, this.toDateSpan))
        {
            if(this.toDateSpan.length() >= rank)
                return true;
            this.toDateSpan = null;
            this.toDateRank = -1;
        }
        if(this.toTimeSpan != null && overlaps(r, this.toTimeSpan))
        {
            if(this.toTimeSpan.length() >= rank)
                return true;
            this.toTimeSpan = null;
            this.toTimeRank = -1;
        }
        if(this.durationSpan != null && overlaps(r, this.durationSpan))
        {
            if(this.durationSpan.length() >= rank)
                return true;
            this.durationSpan = null;
        }
        if(this.timesRule != null && overlaps(r, this.timesRule))
        {
            if(this.timesRule.length() >= rank)
                return true;
            this.timesRule = null;
            this.timesRank = -1;
        }
        return false;
    }

    private boolean overlaps(ParsedPhrase r1, ParsedPhrase r2)
    {
        // A phrase starting exactly at the other's end counts as overlapping, but one ending
        // exactly at the other's start does not. For example, with [5,10), [10,14) overlaps and
        // [0,5) does not.
        return (r1.start >= r2.start && r1.start <= r2.end)
                || (r1.end > r2.start && r1.start < r2.end);
    }

    public boolean isAllDay() { return this.allDay; }
    /**
     * Requires a rank above zero as well as a value, so a slot held by a zero-length phrase is not
     * reported.
     */
    public boolean hasFromDate() { return this.fromDateRank > 0 && this.fromDate != null; }
    public boolean hasFromTime() { return this.fromTimeRank > 0 && this.fromDate != null; }
    public boolean hasToDate() { return this.toDateRank > 0 && this.toDate != null; }
    public boolean hasToTime() { return this.toTimeRank > 0 && this.toDate != null; }
    public boolean hasDuration() { return this.durationSpan != null; }
    public boolean hasRecurrence() { return this.recurrenceRank != -1 && this.recurrenceSpan != null; }

    /**
     * The from getters dereference fromDate directly, so check hasFromDate or hasFromTime first.
     */
    public int getFromYear()
    {
        return this.fromDate.getYear();
    }

    public int getFromMonth()
    {
        // One less than TimePoint's month, giving a zero-based month.
        return this.fromDate.getMonth() - 1;
    }

    public int getFromDayOfMonth()
    {
        return this.fromDate.getDayOfMonth();
    }

    public int getFromHour()
    {
        return this.fromDate.getHour();
    }

    public int getFromMinute()
    {
        return this.fromDate.getMinute();
    }

    /**
     * The to getters dereference toDate directly, so check hasToDate or hasToTime first.
     */
    public int getToYear()
    {
        return this.toDate.getYear();
    }

    public int getToMonth()
    {
        // Zero-based like getFromMonth.
        return this.toDate.getMonth() - 1;
    }

    public int getToDayOfMonth()
    {
        return this.toDate.getDayOfMonth();
    }

    /**
     * Whole minutes, truncated; 5,400,000 ms gives 90.
     */
    public int getDurationMinutes() { return (int) (this.durationMillis / DateUtils.MINUTE_IN_MILLIS); }

    public int getToHour()
    {
        return this.toDate.getHour();
    }

    public int getToMinute()
    {
        return this.toDate.getMinute();
    }

    /**
     * Builds an RRULE string from the recurrence fields and parses it. An unknown frequency gives
     * null. A single weekday wins over a day group, and UNTIL wins over COUNT. interval and
     * countValue may be rewritten below, so a second call without a new interpret() works from the
     * changed values.
     */
    public RecurrenceRule toRecurrenceRule(String timeZone)
    {
        String rule, parts = "";

        switch(this.frequency)
        {
            case 1: rule = "FREQ=DAILY"; break;
            case 7: rule = "FREQ=WEEKLY"; break;
            case 30: rule = "FREQ=MONTHLY"; break;
            case 365: rule = "FREQ=YEARLY"; break;
            default: return null;
        }

        if(this.weekday != -1)
        {
            String day = "";
            switch(this.weekday) {
                case DateTimeConstants.MONDAY: day = "MO";break;
                case DateTimeConstants.TUESDAY: day = "TU";break;
                case DateTimeConstants.WEDNESDAY: day = "WE";break;
                case DateTimeConstants.THURSDAY: day = "TH";break;
                case DateTimeConstants.FRIDAY: day = "FR";break;
                case DateTimeConstants.SATURDAY: day = "SA"; break;
                case DateTimeConstants.SUNDAY: day = "SU"; break;
            }

            parts += ";BYDAY=" + day;
        }
        else if(this.weekdaySet != -1)
        {
            String days = "";
            switch(weekdaySet)
            {
                case 32: // weekdays
                    // Every other weekday becomes a weekly rule alternating between MO,WE,FR and
                    // TU,TH, chosen from the start day or today, with the interval reset to 1. For
                    // example, a Tuesday start gives TU,TH, and a Saturday start gives MO,WE,FR.
                    if(this.interval == 2)
                    {
                        // every other weekday alternates between MO,WE,FR and TU,TH
                        interval = 1;
                        int dom = 0;

                        if(this.fromDate != null)
                            dom = this.fromDate.getDayOfWeek();
                        else //assume starting today
                            dom = new DateTime().withZoneRetainFields(DateTimeZone.UTC).
                                    withTime(0,0,0,0).getDayOfWeek();

                        switch(dom)
                        {
                            case DateTimeConstants.MONDAY:
                            case DateTimeConstants.WEDNESDAY:
                            case DateTimeConstants.FRIDAY:
                            case DateTimeConstants.SATURDAY:
                                days = "MO,WE,FR";
                                break;
                            case DateTimeConstants.TUESDAY:
                            case DateTimeConstants.THURSDAY:
                            case DateTimeConstants.SUNDAY:
                                days = "TU,TH";
                                break;
                        }
                    }
                    else
                        days = "MO,TU,WE,TH,FR";
                    break;
                case 31: // weekends
                    days = "SA,SU";
                    break;
            }
            parts += ";BYDAY=" + days;
        }

        if(this.month != -1)
            parts += ";BYMONTH=" + this.month;

        if(this.interval > 1)
            parts += ";INTERVAL=" + this.interval;

        if(this.untilDate != null)
        {
            // The local fields of untilDate are read in the given zone, then formatted as UTC. For
            // example, 23:59:59 in a zone one hour ahead of UTC is written as 225959Z.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            String dateString = format.format(
                    untilDate.withZoneRetainFields(DateTimeZone.forTimeZone(TimeZone.getTimeZone(timeZone)))
                            .getMillis());
            parts += ";UNTIL=" + dateString;
        }
        else if(this.countValue != -1)
        {
            if(this.countUnit != -1)
            {
                // convert a count given per unit into a count of recurrence periods
                int periodDays = (this.interval > 1 ? this.interval : 1) * this.frequency;
                int unitDays = 1;

                switch(this.countUnit)
                {
                    case 1: unitDays = 365; break;
                    case 2: unitDays = 30; break;
                    case 8: unitDays = 7; break;
                    case 9: unitDays = 14; break;
                    case 10: unitDays = 90; break;
                    case Integer.MAX_VALUE: unitDays = periodDays; break;
                }
                this.countValue = unitDays * this.countValue / periodDays;
            }
            parts += ";COUNT=" + this.countValue;
        }

        rule += parts;

        RecurrenceRule r;
        try
        {
            // Only the first parsed rule is returned; a parse failure is logged to Crashlytics and
            // yields null.
            r = new RecurrenceBuilder(rule, null, null, null).rules[0];
        }
        catch (RecurrenceRule.RecurrenceException e)
        {
            Crashlytics.log(e.getMessage());
            r = null;
        }
        return r;
    }
}
