package net.torbedex.cal.nlp;

import java.util.regex.Pattern;

/**
 * A phrase that tells which event field a nearby date or time belongs to ("from", "until", "every",
 * "for"...). groupIndex 1 means capture group 1 holds a count; order is read by phraseType.
 */
class ParseHint {
    final EventField field;
    final PhraseType phraseType;
    final int groupIndex;
    final Pattern pattern;
    final int order;
    final RelativePosition relation;

    ParseHint(EventField field, PhraseType phraseType, int groupIndex, Pattern pattern, int order, RelativePosition relation) {
        this.field = field;
        this.phraseType = phraseType;
        this.groupIndex = groupIndex;
        this.pattern = pattern;
        this.order = order;
        this.relation = relation;
    }
}
