/*
 * Tags a DATETIME rule: PM shifts the hour, month names fix the month.
 */
package net.torbedex.cal.nlp;

public enum DateWord {
	
	AM,
	PM,
	HOUR,
	JANUARY,
	FEBRUARY,
	MARCH,
	APRIL,
	MAY,
	JUNE,
	JULY,
	AUGUST,
	SEPTEMBER,
	OCTOBER,
	NOVEMBER,
	DECEMBER

}
