package net.torbedex.cal.nlp;

/**
 * ParsedMatch.resolve returns these ten times of day directly for INSTANT codes, so an unset
 * slot resolves to null.
 */
public abstract class TimeSlots {
	
	TimePoint morning, afternoon, evening, night, noon;
	TimePoint midnight, teaTime, lunchTime, dinnerTime, tonight;
	
	ParseHint[] hints;
	ExpressionRule[] rules;
	PatternEntry[] patterns;

}
