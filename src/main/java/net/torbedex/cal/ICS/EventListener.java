package net.torbedex.cal.ICS;

import net.torbedex.cal.CalendarEvent2;

/**
 * Called once per parsed event, then once with null when the input ends.
 */
interface EventListener {
    public void onEvent(CalendarEvent2 calendarEvent2);
}
