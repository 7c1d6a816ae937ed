/*
 * Turns free text into typed date and time matches: findAll runs each ExpressionRule's regex over
 * the source, trims each hit, decodes its groups by the rule's PatternType and offers it to
 * insertMatch, which settles overlaps in favour of longer spans. Each ParsedMatch records its
 * trimmed range, a MatchType, a count or day in amount and a type-specific payload. findStartingAt
 * and findEndingAt find the neighbour of a text position across whitespace, and resolve later
 * turns a match into a TimePoint, taking times of day from a TimeSlots object. Dates start from
 * the device's current local fields relabelled as UTC.
 */
package net.torbedex.cal.nlp;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;

import org.joda.time.DateTimeZone;
import org.joda.time.IllegalFieldValueException;

public class ParsedMatch {
	
	/**
	 * What a match stands for; a PatternType.DATETIME rule yields DATETIME, or MONTH when it gives
	 * only a month and a day.
	 */
	enum MatchType {
    
		DATETIME,
		DURATION,
		RECURRENCY,
		SET,
		WEEKDAY,
		MONTH,
		UNIT,
		INSTANT
		
	};
	
	private MatchType type;
	/**
	 * Day of month for MONTH matches and count for UNIT matches; 0 otherwise.
	 */
	private int amount = 0;
	/**
	 * Set when a parsed hour is below 12 and no PM rule shifted it.
	 */
	private boolean ambiguousHour = false;
	/**
	 * Trimmed range in source indexes, start inclusive and end exclusive; -1 until findAll sets
	 * it.
	 */
	private int startPos = -1;
	private int endPos = -1;
	/**
	 * TimePoint for DATETIME, the month number as Integer for a MONTH built from a DATETIME rule,
	 * otherwise the rule's own payload.
	 */
	private Object payload = null;
	
	public static ArrayList<ParsedMatch> findAll(ExpressionRule[] rules, String source) {
		
		ArrayList<ParsedMatch> foundMatches = new ArrayList<ParsedMatch>();
		
		// Rules run in array order, so when insertMatch reaches its overlap branch an earlier
		// rule's hit survives unless the later one is strictly longer.
		for (ExpressionRule entry : rules) {
			
			Matcher matcher = entry.getPattern().matcher(source);
			
			while (matcher.find()) {
				
				if (TextUtils.isEmpty(matcher.group()) == false)
				{
					ParsedMatch match = new ParsedMatch();
					
					// Starting and ending positions
					match.startPos = matcher.start();
					match.endPos = matcher.end();
					
					// Spaces, tabs and line breaks are trimmed from the start here and from the
					// end next, the latter by checking the character before endPos.
					while (match.startPos < source.length()) {
						char c = source.charAt(match.startPos);
						if (c == ' ' | c == '\t' | c == '\n' | c == '\r') {
							match.startPos++;
						} else {
							break;
						}
					}
					
					while (match.endPos < source.length()) {
						char c = source.charAt(match.endPos - 1);
						if (c == ' ' | c == '\t' | c == '\n' | c == '\r') {
							match.endPos--;
						} else {
							break;
						}
					}
					
					if (match.endPos <= match.startPos) {
						continue;
					}
					
					// Gather match-specific information
					switch (entry.getType()) {
						case DATETIME:
							// Absent or empty groups default to January, day 1, year 1970 and
							// 00:00; timed turns true only when an hour or minute group matched.
							int year = 0, month = 0, day = 0, hour = 0, minute = 0;
							boolean timed = false;
							
							if (entry.getMonthGroup() != -1 && TextUtils.isEmpty(matcher.group(entry.getMonthGroup())) == false) {
								month = Integer.valueOf(matcher.group(entry.getMonthGroup()));
							} else {
								month = 1;
							}
							
							if (entry.getDayGroup() != -1 && TextUtils.isEmpty(matcher.group(entry.getDayGroup())) == false) {
								day = Integer.valueOf(matcher.group(entry.getDayGroup()));
							} else {
								day = 1;
							}
							
							if (entry.getYearGroup() != -1 && TextUtils.isEmpty(matcher.group(entry.getYearGroup())) == false) {
								year = Integer.valueOf(matcher.group(entry.getYearGroup()));
								// Years below 1970 get 2000 added, so a group of 24 becomes 2024.
								if (year < 1970) {
									year += 2000;
								}
							} else {
								year = 1970;
							}
							
							if (entry.getHourGroup() != -1 && TextUtils.isEmpty(matcher.group(entry.getHourGroup())) == false) {
								timed = true;
								hour = Integer.valueOf(matcher.group(entry.getHourGroup()));
								if (hour < 12) {
									match.ambiguousHour = true;
								}
							} else {
								timed = false;
								hour = 0;
							}
							
							if (entry.getMinuteGroup() != -1 && TextUtils.isEmpty(matcher.group(entry.getMinuteGroup())) == false) {
								timed = true;
								minute = Integer.valueOf(matcher.group(entry.getMinuteGroup()));
							} else {
								minute = 0;
							}
							
							// PM turns 1 to 11 into 13 to 23, e.g. 3 into 15, and clears the
							// ambiguity; 0 and 12 stay as they are.
							if (entry.getWord() == DateWord.PM && hour != 0 && hour != 12) {
								hour += 12;
	                        	match.ambiguousHour = false;
							}
							// 12 followed by an am word is midnight.
							if (entry.getWord() == DateWord.AM && hour == 12 && matcher.group().matches("(?is).*\\d\\s*a\\.?m.*")) {
								hour = 0;
							}
							
							// A month-name rule overrides any month group with its fixed number,
							// e.g. MARCH gives 3; AM, PM and HOUR rules keep the group's month.
							if (entry.getWord() == DateWord.AM || entry.getWord() == DateWord.PM || entry.getWord() == DateWord.HOUR) {
								// month is already set properly
							} else {
								switch (entry.getWord()) {
									case JANUARY:
										month = 1;
										break;
									case FEBRUARY:
										month = 2;
										break;
									case MARCH:
										month = 3;
										break;
									case APRIL:
										month = 4;
										break;
									case MAY:
										month = 5;
										break;
									case JUNE:
										month = 6;
										break;
									case JULY:
										month = 7;
										break;
									case AUGUST:
										month = 8;
										break;
									case SEPTEMBER:
										month = 9;
										break;
									case OCTOBER:
										month = 10;
										break;
									case NOVEMBER:
										month = 11;
										break;
									case DECEMBER:
										month = 12;
										break;
									default:
										break;
								}
							}
							
							// With no time and no year besides the 1970 default, a rule that has a
							// day group and a month source becomes a yearless MONTH match, e.g. a
							// MARCH rule matching day 5 yields amount 5 and payload 3.
							if (timed == false && (entry.getYearGroup() == -1 || year == 1970) &&
									(entry.getMonthGroup() != -1 || entry.getWord() != DateWord.AM && entry.getWord() != DateWord.PM && entry.getWord() != DateWord.HOUR) &&
									entry.getDayGroup() != -1) {
								
								match.type = MatchType.MONTH;
								match.amount = day;
								match.payload = month;
								
							} else {
								
								// Invalid fields, such as day 31 in month 4 or hour 24, throw, and
								// the hit is dropped before insertMatch.
								try {
									TimePoint point = new TimePoint().withZone(DateTimeZone.UTC).withDate(year, month, day).withTime(timed, hour, minute, 0, 0);
                       					
									match.type = MatchType.DATETIME;
									match.payload = point;
								} catch (IllegalFieldValueException e) {
									continue;
								}
							}
							
							break;
							
						case DATETIME_UNIT:
							
							// Stays 1 when the rule has no amount group or its text is empty or
							// not a number.
							int count = 1;
							
							if (entry.getAmountGroup() != -1 && TextUtils.isEmpty(matcher.group(entry.getAmountGroup())) == false) {
								try {
									count = Integer.valueOf(matcher.group(entry.getAmountGroup()));
								} catch (NumberFormatException e) {
								}
							}
							
							match.type = MatchType.UNIT;
							match.amount = count;
							match.payload = entry.getPayload();
							
							break;
							
						case DATETIME_INSTANT:
							
							match.type = MatchType.INSTANT;
							match.payload = entry.getPayload();
							
							break;
							
						case WEEKDAY:
							
							match.type = MatchType.WEEKDAY;
							match.payload = entry.getPayload();
							
							break;
							
						case MONTH:
							
							int dayOfMonth = 1;
							
							// When an amount group is declared, the day comes from group 1, else
							// group 2; a missing group or non-numeric text leaves day 1.
							if (entry.getAmountGroup() != -1) {
								String dayText = null;
								try {
									dayText = matcher.group(1);
								} catch (IndexOutOfBoundsException e) {
								}
								if (TextUtils.isEmpty(dayText)) {
									try {
										dayText = matcher.group(2);
									} catch (IndexOutOfBoundsException e) {
									}
								}
								if (TextUtils.isEmpty(dayText) == false) {
									try {
										dayOfMonth = Integer.valueOf(dayText);
									} catch (NumberFormatException e) {
									}
								}
							}
							
							match.type = MatchType.MONTH;
							match.amount = dayOfMonth;
							match.payload = entry.getPayload();
							
							break;
							
						case SET:
							
							match.type = MatchType.SET;
							match.payload = entry.getPayload();
							
							break;
							
					}
					
					insertMatch(match, foundMatches);
					
				}
				
			}
		}
		
		return foundMatches;
		
	}
	
	/**
	 * Inserts before the first entry that starts and ends later, skips entries ending at or before
	 * its start, and on overlap replaces the entries it overlaps only when all are strictly
	 * shorter. Returns whether the match was kept.
	 */
	private static boolean insertMatch(ParsedMatch match, ArrayList<ParsedMatch> foundMatches) {
		
		for (int i = 0; i < foundMatches.size(); i++) {
			
			ParsedMatch m = foundMatches.get(i);
			
			if (match.getStart() < m.getStart() && match.getEnd() < m.getEnd()) {
				
				foundMatches.add(i, match);
				
				return true;
				
			} else if (match.getStart() >= m.getEnd()) {
				
				continue;
				
			} else {
				
				// Overlap
				
				if (match.length() > m.length()) {
					
					// Every later entry that the match also overlaps must be shorter too, and goes.
					int last = i + 1;
					// Example: with [0,5) and [10,14) listed, a new [3,12) of length 9 overlaps at
					// i=0; [10,14) starts before 12 and is only 4 long, so both go and the list
					// becomes [3,12).
					while (last < foundMatches.size() && foundMatches.get(last).getStart() < match.getEnd()) {
						if (foundMatches.get(last).length() >= match.length())
							return false;
						last++;
					}
					foundMatches.subList(i + 1, last).clear();
					foundMatches.set(i, match);
					
					return true;
					
				}
				
				return false;
				
			}
			
		}
		
		foundMatches.add(match);
		
		return true;
		
	}
	
	/**
	 * Returns the first match, in list order, whose end is followed only by whitespace up to
	 * position, or null. Example: in "May 5 at", "May 5" ends at 5; for position 6 the blank at 5
	 * is skipped and it is returned.
	 */
	public static ParsedMatch findStartingAt(ArrayList<ParsedMatch> foundMatches, String source, int position) {
		
		for (ParsedMatch m : foundMatches) {
			
			int i = m.getEnd();
			
			for ( ; i < position; i++) {
				
				char c = source.charAt(i);
				
				if (c == ' ' | c == '\t' | c == '\n' | c == '\r') {
					// do nothing
				} else {
					break;
				}
				
			}
			
			if (i == position) {
				return m;
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * Walks back from the character before a match's start over whitespace down to position, so
	 * position is the last character before the gap. Example: in "at 3pm", position 1 finds "3pm"
	 * at 3 through the blank at 2.
	 */
	public static ParsedMatch findEndingAt(ArrayList<ParsedMatch> foundMatches, String source, int position) {
		
		for (ParsedMatch m : foundMatches) {
			
			int i = Math.max(m.getStart() - 1, 0);
			
			for ( ; i > position; i--) {
				
				char c = source.charAt(i);
				
				if (c == ' ' | c == '\t' | c == '\n' | c == '\r') {
					// do nothing
				} else {
					break;
				}
				
			}
			
			if (i == position) {
				return m;
			}
			
		}
		
		return null;
		
	}
	
	TimePoint resolve(TimeSlots slots) {
		
		switch (type) {
			case DATETIME:
				return (TimePoint)payload;
			// Joda numbers weekdays 1 for Monday to 7 for Sunday; the search starts tomorrow, so
			// today's weekday gives the date a week ahead.
			case WEEKDAY:
				int w = (Integer)payload;
				TimePoint p = new TimePoint().withZone(DateTimeZone.UTC).startOfDay();
				p = p.plusDays(1);
				while (p.getDayOfWeek() != w) {
					p = p.plusDays(1);
				}
				return p;
			// Uses this year's month and day, moved a year on when already past, e.g. on 10 June a
			// March 5 gives next year's; a day the month lacks gives null.
			case MONTH:
				TimePoint now = new TimePoint().withZone(DateTimeZone.UTC).startOfDay();
				TimePoint resolved;
				try {
					resolved = new TimePoint().withZone(DateTimeZone.UTC).withMonth(getIntPayload()).withDayOfMonth(amount).startOfDay();
				} catch (IllegalArgumentException e) {
					return null;
				}
				
				if (resolved.isBefore(now)) {
					try {
						// plusYears clamps 29 February to the 28th, so the day is set again; when
						// next year lacks that day, this year's earlier date is returned.
						resolved = resolved.plusYears(1).withDayOfMonth(amount);
					} catch (IllegalArgumentException e) {
						return resolved;
					}
				}
				
				return resolved;
			case INSTANT:
				
				// Codes not listed here return null.
				switch ((Integer)payload) {
					case 11:
						return slots.morning;
					case 12:
						return slots.afternoon;
					case 13:
						return slots.evening;
					case 26:
						return slots.night;
					case 19:
						return slots.noon;
					case 20:
						return slots.midnight;
					case 21:
						return slots.teaTime;
					case 22:
						return slots.lunchTime;
					case 23:
						return slots.dinnerTime;
					case 30:
						return slots.tonight;
					case 27:
						// yesterday
						return new TimePoint().withZone(DateTimeZone.UTC).startOfDay().plusDays(-1);
					case 28:
						// today
						return new TimePoint().withZone(DateTimeZone.UTC).startOfDay();
					case 29:
						// tomorrow
						return new TimePoint().withZone(DateTimeZone.UTC).startOfDay().plusDays(1);
					default:
						return null;
				}
			// UNIT, SET, DURATION and RECURRENCY matches resolve to null.
			default:
				return null;
		}
		
	}
	
	public String resolveText(TimeSlots slots) {
		TimePoint p = resolve(slots);
		// Empty string when unresolved, else the instant in Joda's ISO 8601 form.
		return p == null ? "" : p.getTime().toString();
	}
	
	int getIntPayload() {
		return payload.getClass() == Integer.class ? (Integer)payload : 0;
	}
	
	public int length() {
		return endPos - startPos;
	}
	
	MatchType getType() {
		return type;
	}
	
	public int getAmount() {
		return amount;
	}
	
	public int getStart() {
		return startPos;
	}
	
	public int getEnd() {
		return endPos;
	}
	
	public Object getPayload() {
		return payload;
	}
	
}
