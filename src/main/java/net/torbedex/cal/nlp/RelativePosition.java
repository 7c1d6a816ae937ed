/*
 * Values for ParsedPhrase.relation: before, after or absent.
 */
package net.torbedex.cal.nlp;

public enum RelativePosition {
	
	BEFORE,
	AFTER,
	ABSENT

}
