/*
 * Builds the tables for an English date-and-time phrase recogniser. A single constructor fills
 * state inherited from TimeSlots and no matching runs here. It first assigns fixed clock times for
 * named parts of the day. It then builds three arrays: ParseHint entries that tie a stretch of
 * text to RECURRENCY, DATEFROM, DATETO, UNTILDATE, DURATION or ALLDAY; ExpressionRule entries for
 * sets of days, units, named instants, weekdays, concrete dates and times, and months; and
 * PatternEntry pairs that turn number words and ordinals into digit strings. The device locale's
 * country is the only input read, and it decides whether two numeric-date rules take month or day
 * first.
 */
package net.torbedex.cal.nlp;

import android.content.Context;

import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;

/**
 * The class declares no fields or methods of its own. Every name assigned in the constructor (the
 * time slots, hints, rules and patterns) is inherited, so any code that reads those tables sees
 * exactly what this constructor stores.
 */
public class NaturalDateParser extends TimeSlots {

    /**
     * The context is used once, to read the configured locale's country, and is not kept. That
     * read comes after the time slots are set, so a null context or null locale throws a
     * NullPointerException with the slots already assigned but the hints, rules and patterns not
     * yet built. Because equalsIgnoreCase is used, a country code of "us" in any letter case also
     * selects the month-first variants.
     */
    public NaturalDateParser(Context context) {
        // Every slot is pinned to 1970-01-01 in UTC, so slots differ only in time of day and no
        // slot shifts with the device's zone.
        morning = (new TimePoint()).withZone(DateTimeZone.UTC).withDate(1970, 1, 1).withTime(true, 8, 0, 0, 0);
        // At 14:00, afternoon sits six hours after the 08:00 morning slot and four hours before
        // the 18:00 evening slot.
        afternoon = (new TimePoint()).withZone(DateTimeZone.UTC).withDate(1970, 1, 1).withTime(true, 14, 0, 0, 0);
        // Evening at 18:00 is the same hour as dinnerTime below and two hours before night.
        evening = (new TimePoint()).withZone(DateTimeZone.UTC).withDate(1970, 1, 1).withTime(true, 18, 0, 0, 0);
        // Night is 20:00, not a late-night hour, and tonight below holds the same time.
        night = (new TimePoint()).withZone(DateTimeZone.UTC).withDate(1970, 1, 1).withTime(true, 20, 0, 0, 0);
        // Noon at 12:00 matches lunchTime below. The rules later give the "midday" and "noon"
        // words their own code, 19.
        noon = (new TimePoint()).withZone(DateTimeZone.UTC).withDate(1970, 1, 1).withTime(true, 12, 0, 0, 0);
        // Hour 0 puts midnight at the very start of the shared 1970-01-01 date, not at its end, so
        // this slot sorts before the 08:00 morning slot and every other slot on that date.
        midnight = (new TimePoint()).withZone(DateTimeZone.UTC).withDate(1970, 1, 1).withTime(true, 0, 0, 0, 0);
        // Tea time at 17:00 is the only slot that falls between the afternoon (14:00) and evening
        // (18:00) slots.
        teaTime = (new TimePoint()).withZone(DateTimeZone.UTC).withDate(1970, 1, 1).withTime(true, 17, 0, 0, 0);
        // Lunch, dinner and tonight repeat the noon, evening and night times (12:00, 18:00,
        // 20:00). Each is built separately, so changing one leaves its twin as it is.
        lunchTime = (new TimePoint()).withZone(DateTimeZone.UTC).withDate(1970, 1, 1).withTime(true, 12, 0, 0, 0);
        // Dinner time coincides with the evening slot at 18:00. The rules below give both "dinner
        // time" and "supper time" the same code, 23, so code alone cannot tell them apart.
        dinnerTime = (new TimePoint()).withZone(DateTimeZone.UTC).withDate(1970, 1, 1).withTime(true, 18, 0, 0, 0);
        // Tonight repeats night's 20:00, yet the "tonight" and "tonite" rule below carries code
        // 30, distinct from the "night" rule's 26.
        tonight = (new TimePoint()).withZone(DateTimeZone.UTC).withDate(1970, 1, 1).withTime(true, 20, 0, 0, 0);

        // US locales read numeric dates as month/day, others as day/month
        final boolean isUS = context.getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("US");

        // Each hint pairs an EventField and a PhraseType with a case-insensitive pattern, a fixed
        // int and a RelativePosition. Hints whose pattern captures digits pass 1 as the third
        // argument. RELMOD ints are 1 for "day after", -1 for "day before", Integer.MAX_VALUE for
        // next, coming or following, and Integer.MIN_VALUE for previous, past or last. The TIMES
        // ints 3, 8, 2, 1, 9 and 10 for days, weeks, months, years, fortnights and quarters equal
        // the codes the DATETIME_UNIT rules give those units. Plain today, tomorrow and yesterday
        // appear once each for ABSENT, BEFORE and AFTER. The two last DATEFROM patterns have only
        // optional parts, so they match an empty string at the start of the input.
        hints = new ParseHint[]{
            new ParseHint(EventField.RECURRENCY, PhraseType.FREQMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?(?:each|every)(?:\\s+)", Pattern.CASE_INSENSITIVE), 1, RelativePosition.AFTER),
            new ParseHint(EventField.RECURRENCY, PhraseType.FREQMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?(?:each|every)(?:\\s+)(?:other|alternate|alternating)(?:\\s+)", Pattern.CASE_INSENSITIVE), 2, RelativePosition.AFTER),
            new ParseHint(EventField.RECURRENCY, PhraseType.FREQMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?(?:on|in)?(?:\\s+)(?:alternate|alternating)(?:\\s+)", Pattern.CASE_INSENSITIVE), 2, RelativePosition.AFTER),
            new ParseHint(EventField.RECURRENCY, PhraseType.FREQMOD, 1, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?(?:every)(?:\\s+)(\\d+)(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.AFTER),
            new ParseHint(EventField.RECURRENCY, PhraseType.TIMES, 1, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?(\\d+)(?:\\s+)times?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.TIMES, 1, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?(\\d+)(?:\\s+)days?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 3, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.TIMES, 1, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?(\\d+)(?:\\s+)weeks?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 8, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.TIMES, 1, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?(\\d+)(?:\\s+)months?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 2, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.TIMES, 1, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?(\\d+)(?:\\s+)years?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.TIMES, 1, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?(\\d+)(?:\\s+)fortnights?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 9, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.TIMES, 1, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?(\\d+)(?:\\s+)quarters?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 10, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.TIMES, 0, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?once(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.TIMES, 0, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?twice(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 2, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.TIMES, 0, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?thrice(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 3, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.FREQUENCY, 0, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?yearly|annually|annual(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 365, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.FREQUENCY, 0, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?daily(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.FREQUENCY, 0, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?everyday(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.FREQUENCY, 0, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?weekly(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 7, RelativePosition.ABSENT),
            new ParseHint(EventField.RECURRENCY, PhraseType.FREQUENCY, 0, Pattern.compile("(?:^|\\s+)(?:(?:occurs?|repeats?|iterates?|happens?|for|on)\\s+)?monthly(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 30, RelativePosition.ABSENT),
            
            new ParseHint(EventField.DATETO, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:to|ends?|finish(?:es)?|terminates?|stops?|completes?|closes?|and)\\s+)(?:(?:at|the)\\s+)?(?:the(?:\\s+))?(?:day after)(?:\\s+)", Pattern.CASE_INSENSITIVE), 1, RelativePosition.AFTER),
            new ParseHint(EventField.DATETO, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:to|ends?|finish(?:es)?|terminates?|stops?|completes?|closes?|and)\\s+)(?:(?:at|the)\\s+)?(?:the(?:\\s+))?(?:day before)(?:\\s+)", Pattern.CASE_INSENSITIVE), -1, RelativePosition.AFTER),
            new ParseHint(EventField.DATETO, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:to|ends?|finish(?:es)?|terminates?|stops?|completes?|closes?|and)\\s+)(?:(?:at|the)\\s+)?(?:the(?:\\s+))?(?:next)(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.AFTER),
            new ParseHint(EventField.DATETO, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:to|ends?|finish(?:es)?|terminates?|stops?|completes?|closes?|and)\\s+)(?:(?:at|the)\\s+)?(?:the(?:\\s+))?(?:previous|last)(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MIN_VALUE, RelativePosition.AFTER),
            new ParseHint(EventField.DATETO, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:to|ends?|finish(?:es)?|terminates?|stops?|completes?|closes?|and)\\s+)(?:(?:at|the)\\s+)?((?:this|the)(?:\\s+))?(?:coming|next|following)(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.AFTER),
            new ParseHint(EventField.DATETO, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:to|ends?|finish(?:es)?|terminates?|stops?|completes?|closes?|and)\\s+)(?:(?:at|the)\\s+)?((?:this|the)(?:\\s+))?(?:past|previous|last)(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MIN_VALUE, RelativePosition.AFTER),
            
            new ParseHint(EventField.UNTILDATE, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:until|till?|up\\s+to|up\\s+until|up\\s+till?)\\s+(?:the(?:\\s+))?(?:day\\s+after)(?:\\s+)", Pattern.CASE_INSENSITIVE), 1, RelativePosition.AFTER),
            new ParseHint(EventField.UNTILDATE, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:until|till?|up\\s+to|up\\s+until|up\\s+till?)\\s+(?:the(?:\\s+))?(?:day\\s+before)(?:\\s+)", Pattern.CASE_INSENSITIVE), -1, RelativePosition.AFTER),
            new ParseHint(EventField.UNTILDATE, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:until|till?|up\\s+to|up\\s+until|up\\s+till?)\\s+(?:the(?:\\s+))?(?:next)(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.AFTER),
            new ParseHint(EventField.UNTILDATE, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:until|till?|up\\s+to|up\\s+until|up\\s+till?)\\s+(?:the(?:\\s+))?(?:previous|last)(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MIN_VALUE, RelativePosition.AFTER),
            new ParseHint(EventField.UNTILDATE, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:until|till?|up\\s+to|up\\s+until|up\\s+till?)\\s+((?:this|the)(?:\\s+))?(?:coming|next|following)(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.AFTER),
            new ParseHint(EventField.UNTILDATE, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:until|till?|up\\s+to|up\\s+until|up\\s+till?)\\s+((?:this|the)(?:\\s+))?(?:past|previous|last)(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MIN_VALUE, RelativePosition.AFTER),
            
            new ParseHint(EventField.DATEFROM, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)|(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)(?:(?:at|the)\\s+)|(?:(?:at|the)\\s+)|(?:on))?(?:the(?:\\s+))?(?:day\\s+after)(?:\\s+)", Pattern.CASE_INSENSITIVE), 1, RelativePosition.AFTER),
            new ParseHint(EventField.DATEFROM, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)|(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)(?:(?:at|the)\\s+)|(?:(?:at|the)\\s+)|(?:on))?(?:the(?:\\s+))?(?:day\\s+before)(?:\\s+)", Pattern.CASE_INSENSITIVE), -1, RelativePosition.AFTER),
            new ParseHint(EventField.DATEFROM, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)|(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)(?:(?:at|the)\\s+)|(?:(?:at|the)\\s+)|(?:on))?(?:the(?:\\s+))?(?:next)(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.AFTER),
            new ParseHint(EventField.DATEFROM, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)|(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)(?:(?:at|the)\\s+)|(?:(?:at|the)\\s+)|(?:on))?(?:the(?:\\s+))?(?:previous|last)(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MIN_VALUE, RelativePosition.AFTER),
            new ParseHint(EventField.DATEFROM, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)|(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)(?:(?:at|the)\\s+)|(?:(?:at|the)\\s+)|(?:on))?((?:this|the)(?:\\s+))?(?:coming|next|following)(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.AFTER),
            new ParseHint(EventField.DATEFROM, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)|(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)(?:(?:at|the)\\s+)|(?:(?:at|the)\\s+)|(?:on))?((?:this|the)(?:\\s+))?(?:past|previous|last)(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MIN_VALUE, RelativePosition.AFTER),
            
            new ParseHint(EventField.DATEFROM, PhraseType.RELMOD, 0, Pattern.compile("(?:^|\\s+)(?:in)(?:\\s+)", Pattern.CASE_INSENSITIVE), 0, RelativePosition.AFTER),
            new ParseHint(EventField.DATEFROM, PhraseType.RELMOD, 0, Pattern.compile("(?:\\s+)from (now|today)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 0, RelativePosition.BEFORE),
            
            new ParseHint(EventField.DATETO, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)(?:(?:to|ends?|finish(?:es)?|terminates?|stops?|completes?|closes?|and)\\s+)(?:(?:at|the)\\s+)?today(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 0, RelativePosition.ABSENT),
            new ParseHint(EventField.DATETO, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)(?:(?:to|ends?|finish(?:es)?|terminates?|stops?|completes?|closes?|and)\\s+)(?:(?:at|the)\\s+)?tomorrow(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, RelativePosition.ABSENT),
            new ParseHint(EventField.DATETO, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)(?:(?:to|ends?|finish(?:es)?|terminates?|stops?|completes?|closes?|and)\\s+)(?:(?:at|the)\\s+)?yesterday(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, RelativePosition.ABSENT),
            new ParseHint(EventField.DATETO, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)(?:(?:to|ends?|finish(?:es)?|terminates?|stops?|completes?|closes?|and)\\s+)(?:(?:at|the)\\s+)?today(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 0, RelativePosition.AFTER),
            new ParseHint(EventField.DATETO, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)(?:(?:to|ends?|finish(?:es)?|terminates?|stops?|completes?|closes?|and)\\s+)(?:(?:at|the)\\s+)?tomorrow(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, RelativePosition.AFTER),
            new ParseHint(EventField.DATETO, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)(?:(?:to|ends?|finish(?:es)?|terminates?|stops?|completes?|closes?|and)\\s+)(?:(?:at|the)\\s+)?yesterday(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, RelativePosition.AFTER),
            
            new ParseHint(EventField.UNTILDATE, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)(?:until|till?|up\\s+to|up\\s+until|up\\s+till?)\\s+today(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 0, RelativePosition.ABSENT),
            new ParseHint(EventField.UNTILDATE, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)(?:until|till?|up\\s+to|up\\s+until|up\\s+till?)\\s+tomorrow(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, RelativePosition.ABSENT),
            new ParseHint(EventField.UNTILDATE, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)(?:until|till?|up\\s+to|up\\s+until|up\\s+till?)\\s+yesterday(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, RelativePosition.ABSENT),
            
            new ParseHint(EventField.DATEFROM, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)today(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 0, RelativePosition.ABSENT),
            new ParseHint(EventField.DATEFROM, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)tomorrow(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, RelativePosition.ABSENT),
            new ParseHint(EventField.DATEFROM, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)yesterday(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, RelativePosition.ABSENT),
            
            new ParseHint(EventField.DATEFROM, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)today(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 0, RelativePosition.BEFORE),
            new ParseHint(EventField.DATEFROM, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)tomorrow(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, RelativePosition.BEFORE),
            new ParseHint(EventField.DATEFROM, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)yesterday(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, RelativePosition.BEFORE),
        
            new ParseHint(EventField.DATEFROM, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)today(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 0, RelativePosition.AFTER),
            new ParseHint(EventField.DATEFROM, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)tomorrow(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, RelativePosition.AFTER),
            new ParseHint(EventField.DATEFROM, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)yesterday(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, RelativePosition.AFTER),
            
            new ParseHint(EventField.DATETO, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)(?:(?:to|ends?|finish(?:es)?|terminates?|stops?|completes?|closes?|and)\\s+)(?:(?:at|the)\\s+)?", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.AFTER),
            new ParseHint(EventField.UNTILDATE, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)(?:until|till?|up\\s+to|up\\s+until|up\\s+till?)\\s+", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.AFTER),
            new ParseHint(EventField.DATEFROM, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)(?:(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)|(?:(?:from|starts?|begins?|happens?|initiates?|commences?|opens?|after|between)\\s+)(?:(?:at|the)\\s+)|(?:(?:at|the)\\s+)|(?:on))?", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.AFTER),
            new ParseHint(EventField.DATEFROM, PhraseType.SIMPLE, 0, Pattern.compile("(?:^|\\s+)(?:on)?", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.AFTER),
            
            new ParseHint(EventField.DURATION, PhraseType.DURATION, 0, Pattern.compile("(?:^|\\s+)for(?:\\s+)", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.AFTER),
            
            new ParseHint(EventField.ALLDAY, PhraseType.ALLDAY, 0, Pattern.compile("(?:^|\\s+)all\\s*day(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), Integer.MAX_VALUE, RelativePosition.ABSENT),

        };

        // Rules that capture a number (units and months) pass 1 as the first int, and every other
        // short rule passes -1; a code follows. Weekdays run 1 to 7 from Monday, and months 1 to
        // 12. Units are years 1, months 2, days 3, hours 4, minutes 5, weeks 8, fortnights 9 and
        // quarters 10. Instants use codes 11 to 30, and sets use 31 and 32, with "week days" and
        // "working days" sharing 32. In DATETIME rules the seven ints line up with capture groups
        // for month, day, year, hour, minute and second, plus a last slot that is always -1. For
        // example, in "2024-05-17" the ISO rule's 2, 3, 1 picks month 5, day 17 and year 2024.
        rules = new ExpressionRule[]{

            new ExpressionRule(PatternType.SET, Pattern.compile("(?:^|\\s+)(?:(?:the)\\s+)?week\\s*?ends?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 31),
            new ExpressionRule(PatternType.SET, Pattern.compile("(?:^|\\s+)week\\s*?days?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 32),
            new ExpressionRule(PatternType.SET, Pattern.compile("(?:^|\\s+)(?:working days?|work\\s*?days?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 32),

            new ExpressionRule(PatternType.DATETIME_UNIT, Pattern.compile("(?:^|\\s+)(?:(a|an|\\d{1,2})\\s+)?(years?|yrs?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 1),
            new ExpressionRule(PatternType.DATETIME_UNIT, Pattern.compile("(?:^|\\s+)(?:(a|\\d{1,3})\\s+)?(months?|mos?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 2),
            new ExpressionRule(PatternType.DATETIME_UNIT, Pattern.compile("(?:^|\\s+)(?:(a|\\d{1,4})\\s+)?(days?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 3),
            new ExpressionRule(PatternType.DATETIME_UNIT, Pattern.compile("(?:^|\\s+)(?:(a|an|\\d{1,2})\\s+)?(hours?|hrs?|h)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 4),
            new ExpressionRule(PatternType.DATETIME_UNIT, Pattern.compile("(?:^|\\s+)(?:(a|\\d{1,3})\\s+)?(minutes?|mins?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 5),
            new ExpressionRule(PatternType.DATETIME_UNIT, Pattern.compile("(?:^|\\s+)(?:(a|\\d{1,2})\\s+)?(weeks?|wks?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 8),
            new ExpressionRule(PatternType.DATETIME_UNIT, Pattern.compile("(?:^|\\s+)(?:(a|\\d{1,2})\\s+)?(fortnights?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 9),
            new ExpressionRule(PatternType.DATETIME_UNIT, Pattern.compile("(?:^|\\s+)(?:(a|\\d{1,2})\\s+)?(quarters?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 10),

            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)(?:(?:(?:in|in\\s+the|this)\\s+)?(?:(?:at|the)\\s+)?)mornings?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 11),
            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)(?:(?:(?:in|in\\s+the|this)\\s+)?(?:(?:at|the)\\s+)?)afternoons?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 12),
            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)(?:(?:(?:in|in\\s+the|this)\\s+)?(?:(?:at|the)\\s+)?)evenings?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 13),

            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(middays?|noons?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 19),
            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?midnights?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 20),
            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(tea\\s*?times?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 21),
            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(lunch\\s*?times?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 22),
            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(dinner\\s*?times?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 23),
            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(supper\\s*?times?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 23),
            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?nights?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 26),
            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)yesterdays?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 27),
            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)todays?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 28),
            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)tomorrows?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 29),
            new ExpressionRule(PatternType.DATETIME_INSTANT, Pattern.compile("(?:^|\\s+)(?:tonights?|tonites?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 30),
            
            new ExpressionRule(PatternType.WEEKDAY, Pattern.compile("(?:^|\\s+)(?:mondays?|mon)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 1),
            new ExpressionRule(PatternType.WEEKDAY, Pattern.compile("(?:^|\\s+)(?:tuesdays?|tue)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 2),
            new ExpressionRule(PatternType.WEEKDAY, Pattern.compile("(?:^|\\s+)(?:wednesdays?|wed)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 3),
            new ExpressionRule(PatternType.WEEKDAY, Pattern.compile("(?:^|\\s+)(?:thursdays?|thu)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 4),
            new ExpressionRule(PatternType.WEEKDAY, Pattern.compile("(?:^|\\s+)(?:fridays?|fri)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 5),
            new ExpressionRule(PatternType.WEEKDAY, Pattern.compile("(?:^|\\s+)(?:saturdays?|sat)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 6),
            new ExpressionRule(PatternType.WEEKDAY, Pattern.compile("(?:^|\\s+)(?:sundays?|sun)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 7),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:januarys?|jan\\.?)(?:\\s+)(?:(?:the)(?:\\s+))?(\\d{1,2})(?:(?:\\s+)(\\d{4}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.JANUARY),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:the(?:\\s+))?(\\d{1,2})(?:\\s+)(?:of(?:\\s+))?(?:januarys?|jan\\.?)(?:(?:\\s+)(\\d{4})?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*)))?", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.JANUARY),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:februarys?|feb\\.?)(?:\\s+)(?:(?:the)(?:\\s+))?(\\d{1,2})(?:(?:\\s+)(\\d{4}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.FEBRUARY),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:the(?:\\s+))?(\\d{1,2})(?:\\s+)(?:of(?:\\s+))?(?:februarys?|feb\\.?)(?:(?:\\s+)(\\d{4})?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*)))?", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.FEBRUARY),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:marchs?|mar\\.?)(?:\\s+)(?:(?:the)(?:\\s+))?(\\d{1,2})(?:(?:\\s+)(\\d{4}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.MARCH),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:the(?:\\s+))?(\\d{1,2})(?:\\s+)(?:of(?:\\s+))?(?:marchs?|mar\\.?)(?:(?:\\s+)(\\d{4})?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*)))?", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.MARCH),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:aprils?|apr\\.?)(?:\\s+)(?:(?:the)(?:\\s+))?(\\d{1,2})(?:(?:\\s+)(\\d{4}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.APRIL),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:the(?:\\s+))?(\\d{1,2})(?:\\s+)(?:of(?:\\s+))?(?:aprils?|apr\\.?)(?:(?:\\s+)(\\d{4})?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*)))?", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.APRIL),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:mays?)(?:\\s+)(?:(?:the)(?:\\s+))?(\\d{1,2})(?:(?:\\s+)(\\d{4}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.MAY),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:the(?:\\s+))?(\\d{1,2})(?:\\s+)(?:of(?:\\s+))?(?:mays?)(?:(?:\\s+)(\\d{4})?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*)))?", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.MAY),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:junes?|jun\\.?)(?:\\s+)(?:(?:the)(?:\\s+))?(\\d{1,2})(?:(?:\\s+)(\\d{4}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.JUNE),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:the(?:\\s+))?(\\d{1,2})(?:\\s+)(?:of(?:\\s+))?(?:junes?|jun\\.?)(?:(?:\\s+)(\\d{4})?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*)))?", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.JUNE),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:julys?|jul\\.?)(?:\\s+)(?:(?:the)(?:\\s+))?(\\d{1,2})(?:(?:\\s+)(\\d{4}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.JULY),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:the(?:\\s+))?(\\d{1,2})(?:\\s+)(?:of(?:\\s+))?(?:julys?|jul\\.?)(?:(?:\\s+)(\\d{4})?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*)))?", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.JULY),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:augusts?|aug\\.?)(?:\\s+)(?:(?:the)(?:\\s+))?(\\d{1,2})(?:(?:\\s+)(\\d{4}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.AUGUST),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:the(?:\\s+))?(\\d{1,2})(?:\\s+)(?:of(?:\\s+))?(?:augusts?|aug\\.?)(?:(?:\\s+)(\\d{4})?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*)))?", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.AUGUST),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:septembers?|sept?\\.?)(?:\\s+)(?:(?:the)(?:\\s+))?(\\d{1,2})(?:(?:\\s+)(\\d{4}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.SEPTEMBER),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:the(?:\\s+))?(\\d{1,2})(?:\\s+)(?:of(?:\\s+))?(?:septembers?|sept?\\.?)(?:(?:\\s+)(\\d{4})?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*)))?", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.SEPTEMBER),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:octobers?|oct\\.?)(?:\\s+)(?:(?:the)(?:\\s+))?(\\d{1,2})(?:(?:\\s+)(\\d{4}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.OCTOBER),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:the(?:\\s+))?(\\d{1,2})(?:\\s+)(?:of(?:\\s+))?(?:octobers?|oct\\.?)(?:(?:\\s+)(\\d{4})?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*)))?", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.OCTOBER),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:novembers?|nov\\.?)(?:\\s+)(?:(?:the)(?:\\s+))?(\\d{1,2})(?:(?:\\s+)(\\d{4}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.NOVEMBER),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:the(?:\\s+))?(\\d{1,2})(?:\\s+)(?:of(?:\\s+))?(?:novembers?|nov\\.?)(?:(?:\\s+)(\\d{4})?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*)))?", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.NOVEMBER),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:decembers?|dec\\.?)(?:\\s+)(?:(?:the)(?:\\s+))?(\\d{1,2})(?:(?:\\s+)(\\d{4}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.DECEMBER),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:the(?:\\s+))?(\\d{1,2})(?:\\s+)(?:of(?:\\s+))?(?:decembers?|dec\\.?)(?:(?:\\s+)(\\d{4})?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*)))?", Pattern.CASE_INSENSITIVE), -1, 1, 2, -1, -1, -1, -1, DateWord.DECEMBER),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(\\d{4})(?:\\-|\\/|\\.)(\\d{1,2})(?:\\-|\\/|\\.)(\\d{1,2})(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 2, 3, 1, -1, -1, -1, -1, DateWord.HOUR),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(\\d{4})(?:\\-|\\/|\\.)(\\d{1,2})(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 2, -1, 1, -1, -1, -1, -1, DateWord.HOUR),

            isUS
            ? new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(\\d{1,2})(?:\\-|\\/|\\.)(\\d{1,2})(?:\\-|\\/|\\.)(\\d\\d\\d\\d|\\d\\d)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 2, 3, -1, -1, -1, -1, DateWord.HOUR)
            : new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(\\d{1,2})(?:\\-|\\/|\\.)(\\d{1,2})(?:\\-|\\/|\\.)(\\d\\d\\d\\d|\\d\\d)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 2, 1, 3, -1, -1, -1, -1, DateWord.HOUR),

            isUS
            ? new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(\\d{1,2})(?:\\-|\\/|\\.)(\\d{1,2})(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 2, -1, -1, -1, -1, -1, DateWord.HOUR)
            : new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(\\d{1,2})(?:\\-|\\/|\\.)(\\d{1,2})(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 2, 1, -1, -1, -1, -1, -1, DateWord.HOUR),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d?):(\\d{2}):(\\d{2})(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, 2, 3, -1, DateWord.HOUR),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d?):(\\d{2})(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, 2, -1, -1, DateWord.HOUR),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d?)(?:\\s*(?:o'clock))?(?:\\s*a\\.?m\\.?)?(?:\\s+in\\s+the\\s+morning)?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, -1, -1, -1, DateWord.AM),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d?)(?:\\s*(?:o'clock))?(?:\\s*p\\.?m\\.?)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, -1, -1, -1, DateWord.PM),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d?)(?:\\s*(?:o'clock))?(?:\\s+in\\s+(?:the\\s+)?afternoon)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, -1, -1, -1, DateWord.PM),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d?)(?:\\s*(?:o'clock))?(?:\\s+in\\s+(?:the\\s+)evening)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, -1, -1, -1, DateWord.PM),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d?)(?:\\s*(?:o'clock))?(?:\\s+(in|at)\\s+(?:the\\s+)night)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, -1, -1, -1, DateWord.PM),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d)(\\d\\d)(?:\\s*(?:hours?|hrs?|h))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, 2, -1, -1, DateWord.HOUR),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d)(?:(?:\\s*(?:hours?|hrs?|h))?(?:\\s*\\:?\\s*(\\d\\d)(?:\\s*(?:minutes?|mins?|m))?(?:\\s*\\:?\\s*(\\d\\d)(?:\\s*(?:seconds?|secs?|s))?)?))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, 2, 3, -1, DateWord.HOUR),

            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d?)(?:(?:\\:?(\\d\\d))(?:\\:(\\d\\d)?)?)?\\s*a\\.?m\\.?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, 2, 3, -1, DateWord.AM),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d?)(?:(?:\\:?(\\d\\d))(?:\\:(\\d\\d)?)?)?(?:\\s+in\\s+the\\s+morning)?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, 2, 3, -1, DateWord.AM),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d?)(?:(?:\\:?(\\d\\d))(?:\\:(\\d\\d)?)?)?\\s*p\\.?m\\.?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, 2, 3, -1, DateWord.PM),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d?)(?:(?:\\:?(\\d\\d))(?:\\:(\\d\\d)?)?)?(?:\\s+in\\s+(?:the\\s+)?afternoon)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, 2, 3, -1, DateWord.PM),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d?)(?:(?:\\:?(\\d\\d))(?:\\:(\\d\\d)?)?)?(?:\\s+in\\s+(?:the\\s+)evening)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, 2, 3, -1, DateWord.PM),
            new ExpressionRule(PatternType.DATETIME, Pattern.compile("(?:^|\\s+)(?:(?:at|the)\\s+)?(\\d\\d?)(?:(?:\\:?(\\d\\d))(?:\\:(\\d\\d)?)?)?(?:\\s+(in|at)\\s+(?:the\\s+)night)(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), -1, -1, -1, 1, 2, 3, -1, DateWord.PM),

            new ExpressionRule(PatternType.MONTH, Pattern.compile("(?:^|\\s+)(?:januarys?|jan\\.?)(?:(?:\\s+)(\\d{1,2}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 1),
            new ExpressionRule(PatternType.MONTH, Pattern.compile("(?:^|\\s+)(?:februarys?|feb\\.?)(?:(?:\\s+)(\\d{1,2}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 2),
            new ExpressionRule(PatternType.MONTH, Pattern.compile("(?:^|\\s+)(?:marchs?|mar\\.?)(?:(?:\\s+)(\\d{1,2}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 3),
            new ExpressionRule(PatternType.MONTH, Pattern.compile("(?:^|\\s+)(?:aprils?|apr\\.?)(?:(?:\\s+)(\\d{1,2}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 4),
            new ExpressionRule(PatternType.MONTH, Pattern.compile("(?:^|\\s+)(?:mays?)(?:(?:\\s+)(\\d{1,2}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 5),
            new ExpressionRule(PatternType.MONTH, Pattern.compile("(?:^|\\s+)(?:junes?|jun\\.?)(?:(?:\\s+)(\\d{1,2}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 6),
            new ExpressionRule(PatternType.MONTH, Pattern.compile("(?:^|\\s+)(?:julys?|jul\\.?)(?:(?:\\s+)(\\d{1,2}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 7),
            new ExpressionRule(PatternType.MONTH, Pattern.compile("(?:^|\\s+)(?:augusts?|aug\\.?)(?:(?:\\s+)(\\d{1,2}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 8),
            new ExpressionRule(PatternType.MONTH, Pattern.compile("(?:^|\\s+)(?:septembers?|sept?\\.?)(?:(?:\\s+)(\\d{1,2}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 9),
            new ExpressionRule(PatternType.MONTH, Pattern.compile("(?:^|\\s+)(?:octobers?|oct\\.?)(?:(?:\\s+)(\\d{1,2}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 10),
            new ExpressionRule(PatternType.MONTH, Pattern.compile("(?:^|\\s+)(?:novembers?|nov\\.?)(?:(?:\\s+)(\\d{1,2}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 11),
            new ExpressionRule(PatternType.MONTH, Pattern.compile("(?:^|\\s+)(?:decembers?|dec\\.?)(?:(?:\\s+)(\\d{1,2}))?(?:$|\\s+|\\s*(?:\\.|\\,|\\;)(?:$|\\s*))", Pattern.CASE_INSENSITIVE), 1, 12),

        };

        // Maps number words, ordinal words and digit ordinals to digit strings from 1 to 31.
        // Unlike the hints and rules, these patterns are compiled without CASE_INSENSITIVE and
        // without anchors, so each one matches wherever its letters occur inside a longer word. An
        // optional "th" lets one entry cover two forms: "four" and "fourth" both give 4, and
        // "eighth?" covers "eight" and "eighth". First, second, third and fifth need entries of
        // their own because those ordinals do not share the cardinal's spelling. Compound entries
        // allow optional whitespace, so "twentyone" and "twenty one" both give 21, while "twenty"
        // alone also matches the start of either.
        patterns = new PatternEntry[]{
            new PatternEntry(Pattern.compile("one"), "1"),
            new PatternEntry(Pattern.compile("two|(a )?couple"), "2"),
            new PatternEntry(Pattern.compile("three"), "3"),
            new PatternEntry(Pattern.compile("four(?:th)?"), "4"),
            new PatternEntry(Pattern.compile("five"), "5"),
            new PatternEntry(Pattern.compile("six(?:th)?"), "6"),
            new PatternEntry(Pattern.compile("seven(?:th)?"), "7"),
            new PatternEntry(Pattern.compile("eighth?"), "8"),
            new PatternEntry(Pattern.compile("nine(?:th)?"), "9"),
            new PatternEntry(Pattern.compile("ten(?:th)?"), "10"),
            new PatternEntry(Pattern.compile("eleven(?:th)?"), "11"),
            new PatternEntry(Pattern.compile("twelve(?:th)?"), "12"),
            new PatternEntry(Pattern.compile("thirteen(?:th)?"), "13"),
            new PatternEntry(Pattern.compile("fourteen(?:th)?"), "14"),
            new PatternEntry(Pattern.compile("fifteen(?:th)?"), "15"),
            new PatternEntry(Pattern.compile("sixteen(?:th)?"), "16"),
            new PatternEntry(Pattern.compile("seventeen(?:th)?"), "17"),
            new PatternEntry(Pattern.compile("eighteen(?:th)?"), "18"),
            new PatternEntry(Pattern.compile("nineteen(?:th)?"), "19"),
            new PatternEntry(Pattern.compile("twenty(?:th)?"), "20"),
            new PatternEntry(Pattern.compile("twenty\\s*one"), "21"),
            new PatternEntry(Pattern.compile("twenty\\s*two"), "22"),
            new PatternEntry(Pattern.compile("twenty\\s*three"), "23"),
            new PatternEntry(Pattern.compile("twenty\\s*four(?:th)?"), "24"),
            new PatternEntry(Pattern.compile("twenty\\s*five"), "25"),
            new PatternEntry(Pattern.compile("twenty\\s*six(?:th)?"), "26"),
            new PatternEntry(Pattern.compile("twenty\\s*seven(?:th)?"), "27"),
            new PatternEntry(Pattern.compile("twenty\\s*eighth?"), "28"),
            new PatternEntry(Pattern.compile("twenty\\s*nine(?:th)?"), "29"),
            new PatternEntry(Pattern.compile("thirty(?:th)?"), "30"),
            new PatternEntry(Pattern.compile("thirty\\s*one"), "31"),
            new PatternEntry(Pattern.compile("first"), "1"),
            new PatternEntry(Pattern.compile("second"), "2"),
            new PatternEntry(Pattern.compile("third"), "3"),
            new PatternEntry(Pattern.compile("fifth"), "5"),
            new PatternEntry(Pattern.compile("twenty\\s*first"), "21"),
            new PatternEntry(Pattern.compile("twenty\\s*second"), "22"),
            new PatternEntry(Pattern.compile("twenty\\s*third"), "23"),
            new PatternEntry(Pattern.compile("thirty\\s*first"), "31"),
            new PatternEntry(Pattern.compile("twenty\\s*fifth"), "25"),            
            new PatternEntry(Pattern.compile("1st"), "1"),
            new PatternEntry(Pattern.compile("2nd"), "2"),
            new PatternEntry(Pattern.compile("3rd"), "3"),
            new PatternEntry(Pattern.compile("4th"), "4"),
            new PatternEntry(Pattern.compile("5th"), "5"),
            new PatternEntry(Pattern.compile("6th"), "6"),
            new PatternEntry(Pattern.compile("7th"), "7"),
            new PatternEntry(Pattern.compile("8th"), "8"),
            new PatternEntry(Pattern.compile("9th"), "9"),
            new PatternEntry(Pattern.compile("10th"), "10"),
            new PatternEntry(Pattern.compile("11th"), "11"),
            new PatternEntry(Pattern.compile("12th"), "12"),
            new PatternEntry(Pattern.compile("13th"), "13"),
            new PatternEntry(Pattern.compile("14th"), "14"),
            new PatternEntry(Pattern.compile("15th"), "15"),
            new PatternEntry(Pattern.compile("16th"), "16"),
            new PatternEntry(Pattern.compile("17th"), "17"),
            new PatternEntry(Pattern.compile("18th"), "18"),
            new PatternEntry(Pattern.compile("19th"), "19"),
            new PatternEntry(Pattern.compile("20th"), "20"),
            new PatternEntry(Pattern.compile("21st"), "21"),
            new PatternEntry(Pattern.compile("22nd"), "22"),
            new PatternEntry(Pattern.compile("23rd"), "23"),
            new PatternEntry(Pattern.compile("24th"), "24"),
            new PatternEntry(Pattern.compile("25th"), "25"),
            new PatternEntry(Pattern.compile("26th"), "26"),
            new PatternEntry(Pattern.compile("27th"), "27"),
            new PatternEntry(Pattern.compile("28th"), "28"),
            new PatternEntry(Pattern.compile("29th"), "29"),
            new PatternEntry(Pattern.compile("30th"), "30"),
            new PatternEntry(Pattern.compile("31st"), "31"),
        };
    }
}
