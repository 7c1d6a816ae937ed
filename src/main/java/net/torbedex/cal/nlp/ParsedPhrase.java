/*
 * Holds one parsed phrase: its type, field, texts, order, relation and start..end range.
 */
package net.torbedex.cal.nlp;

public class ParsedPhrase {
	
	PhraseType phrase;
	EventField field;
	String text;
	String display;
	String label;
	int order;
	RelativePosition relation;
	int start;
	int end;
	
	int length() {
		return end - start;
	}
	
}
