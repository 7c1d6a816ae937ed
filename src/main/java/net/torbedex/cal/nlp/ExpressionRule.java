/*
 * Holds one pattern together with the group positions a caller reads after matching it. The first
 * constructor is for amount and payload rules; it sets every date and time group to -1 and word to
 * null. The second is for date and time fields; it sets amountGroup to -1 and payload to 0. All
 * fields are final, so a rule never changes after construction.
 */
package net.torbedex.cal.nlp;

import java.util.regex.Pattern;

/**
 * One recogniser for a date or time expression. The group numbers say which capture group of the
 * pattern holds each part (-1 none); payload is the code of a unit, instant, weekday or month.
 * The seconds group and the seventh group are never read, so they are not kept.
 */
class ExpressionRule {
    private final PatternType type;
    private final Pattern pattern;
    private final int amountGroup;
    private final int payload;
    private final int monthGroup, dayGroup, yearGroup, hourGroup, minuteGroup;
    private final DateWord word;

    ExpressionRule(PatternType type, Pattern pattern, int amountGroup, int payload) {
        this.type = type;
        this.pattern = pattern;
        this.amountGroup = amountGroup;
        this.payload = payload;
        monthGroup = dayGroup = yearGroup = hourGroup = minuteGroup = -1;
        word = null;
    }

    ExpressionRule(PatternType type, Pattern pattern, int monthGroup, int dayGroup, int yearGroup, int hourGroup,
                   int minuteGroup, int secondGroup, int unusedGroup, DateWord word) {
        this.type = type;
        this.pattern = pattern;
        amountGroup = -1;
        payload = 0;
        this.monthGroup = monthGroup;
        this.dayGroup = dayGroup;
        this.yearGroup = yearGroup;
        this.hourGroup = hourGroup;
        this.minuteGroup = minuteGroup;
        this.word = word;
    }

    Pattern getPattern() { return pattern; }
    PatternType getType() { return type; }
    int getAmountGroup() { return amountGroup; }
    /**
     * Boxes the int payload, so the result is never null; for rules made by the second constructor
     * it is 0.
     */
    Integer getPayload() { return payload; }
    int getMonthGroup() { return monthGroup; }
    int getDayGroup() { return dayGroup; }
    int getYearGroup() { return yearGroup; }
    int getHourGroup() { return hourGroup; }
    int getMinuteGroup() { return minuteGroup; }
    DateWord getWord() { return word; }
}
