/*
 * Kinds of phrase held in a ParsedPhrase's phrase field.
 */
package net.torbedex.cal.nlp;

public enum PhraseType {
    
	SIMPLE,
	TIMES,
	RELMOD,
	FREQMOD,
	FREQUENCY,
	DURATION,
	ALLDAY
	
}
