/*
 * Rule kinds findAll switches on; each maps onto a MatchType for its result.
 */
package net.torbedex.cal.nlp;

public enum PatternType {
    
	DATETIME,
	DATETIME_UNIT,
	DATETIME_INSTANT,
	WEEKDAY,
	MONTH,
	SET

}
