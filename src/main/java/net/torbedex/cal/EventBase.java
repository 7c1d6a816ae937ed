/*
 * Holds the fields shared by calendar events and tasks, which each subclass fills from its own
 * cursor layout.
 */
package net.torbedex.cal;

import org.joda.time.DateTime;

public abstract class EventBase {

    public boolean allDay;
    public DateTime start;
    public boolean flagged;
    public String origin;
    public boolean hasAttachments;
    public int color;
    public long id;
    public boolean hasReminder;
    public long julianDay;
    public String title;

}
