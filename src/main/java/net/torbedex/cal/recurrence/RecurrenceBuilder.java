package net.torbedex.cal.recurrence;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The recurrence set of one event: its RRULE and EXRULE lines (several are separated by new
 * lines) and its RDATE and EXDATE values (comma-separated date-times). Any of them may be null.
 */
public class RecurrenceBuilder {
    public RecurrenceRule[] rules;
    RecurrenceRule[] exrules;
    final String rdate;
    final String exdate;

    public RecurrenceBuilder(String rrule, String rdate, String exrule, String exdate) {
        rules = parse(rrule);
        exrules = parse(exrule);
        this.rdate = rdate;
        this.exdate = exdate;
        // Callers read rules[0] whenever any part is set; with no RRULE it holds null.
        if (rules.length == 0)
            rules = new RecurrenceRule[1];
    }

    /** From a row of EventEditActivity.EVENT_PROJECTION (column 13 the rrule). */
    public RecurrenceBuilder(Cursor c) {
        this(c.getString(13), column(c, "rdate"), column(c, "exrule"), column(c, "exdate"));
    }

    private static String column(Cursor c, String name) {
        int index = c.getColumnIndex(name);
        return index < 0 ? null : c.getString(index);
    }

    private static RecurrenceRule[] parse(String lines) {
        List<RecurrenceRule> parsed = new ArrayList<>();
        if (lines != null) {
            for (String line : lines.split("\n")) {
                if (line.trim().isEmpty())
                    continue;
                RecurrenceRule rule = new RecurrenceRule();
                rule.parse(line.trim());
                parsed.add(rule);
            }
        }
        return parsed.toArray(new RecurrenceRule[0]);
    }
}
