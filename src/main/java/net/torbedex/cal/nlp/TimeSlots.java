package net.torbedex.cal.nlp;

/**
 * ParsedMatch.resolve returns these ten slots directly for INSTANT codes, so an unset slot
 * resolves to null.
 */
public abstract class TimeSlots {
	
	TimePoint firstSlot, secondSlot, thirdSlot, fourthSlot, fifthSlot;
	TimePoint sixthSlot, seventhSlot, eighthSlot, ninthSlot, tenthSlot;
	
	ParseHint[] hints;
	ExpressionRule[] rules;
	PatternEntry[] patterns;

}
