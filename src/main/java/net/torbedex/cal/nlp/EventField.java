/*
 * Event fields a ParseSpan stands for and a SpanClickListener receives on a tap.
 */
package net.torbedex.cal.nlp;

public enum EventField {
    
	DATEFROM,
	TIMEFROM,
	DATETO,
	TIMETO,
	UNTILDATE,
	DURATION,
	RECURRENCY,
	LOCATION,
	ALLDAY

}
