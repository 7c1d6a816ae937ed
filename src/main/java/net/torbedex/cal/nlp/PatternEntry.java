/*
 * Pairs a compiled regular expression with a text string, both package-visible.
 */
package net.torbedex.cal.nlp;

import java.util.regex.Pattern;

public class PatternEntry {
	
	Pattern pattern;
	String text;
	
	public PatternEntry(Pattern p, String s) {
		this.pattern = p;
		this.text = s;
	}
	
}
