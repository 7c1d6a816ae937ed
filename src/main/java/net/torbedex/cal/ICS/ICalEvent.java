/*
 * Fills the inherited EventDetails fields from the properties of one VEVENT, as supplied by the
 * caller's IcsReader. It skips nested components such as VALARM. On END:VEVENT it derives a
 * missing end time, the all-day flag and the recurrence, then returns itself. writeTo goes the
 * other way, using formatProperty, formatDurationZoned and formatStamp to build the lines. A
 * static counter shared by all instances keeps generated UIDs apart. Malformed input throws
 * ICalException, while write failures return false.
 */
package net.torbedex.cal.ICS;

import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.torbedex.cal.Attachment;
import net.torbedex.cal.Attendee;
import net.torbedex.cal.EventDetails;
import net.torbedex.cal.recurrence.DurationValue;
import net.torbedex.cal.recurrence.RecurrenceBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * Reads one VEVENT from an IcsReader into the inherited EventDetails fields, and writes one back
 * out as iCalendar text.
 */
public class ICalEvent extends EventDetails {

    /**
     * Shared by every instance in the process and incremented once per writeTo call.
     */
    private static int uidCount;

    /**
     * The collections are assigned by reference. Attendees and attachments added while parsing
     * therefore land in the lists of the EventDetails passed in.
     */
    public ICalEvent(EventDetails source) {
        startTime = source.startTime;
        endTime = source.endTime;
        originalTime = source.originalTime;
        title= source.title;
        location = source.location;
        allDay = source.allDay;
        recurrence = source.recurrence;
        timeZone = source.timeZone;
        note = source.note;
        accessLevel = source.accessLevel;
        busyStatus = source.busyStatus;
        organizer = source.organizer;
        reminders = source.reminders;
        attendees = source.attendees;
        attachments = source.attachments;
    }

    /**
     * -1 marks an unset time, which parseEvent tests when deciding the end time. Organizer, allDay
     * and the reminder, attendee and attachment lists are left as they were.
     */
    ICalEvent resetWithZone(String zone) {
        endTime = startTime = originalTime = -1;
        title = location = note = "";
        recurrence = null;
        accessLevel = busyStatus = 0;
        timeZone = zone;
        return this;
    }

    /**
     * Must be called just after BEGIN:VEVENT has been read. It throws ICalException on an END it
     * cannot match or if the input ends before END:VEVENT.
     */
    EventDetails parseEvent(IcsReader reader) {

        // 2 means directly inside the VEVENT and 7 inside a nested component.
        final int STATE_EVENT = 2;
        int state = STATE_EVENT;

        // The recurrence parts are held until END:VEVENT because RecurrenceBuilder needs them
        // together. For each one, a later occurrence replaces an earlier one.
        DurationValue duration = null;
        String rRule = null;
        String rDate = null;
        String exRule = null;
        String exDate = null;

        while(reader.readProperty()) {

            // inside a nested component everything except END is ignored
            if (state == 7 && !TextUtils.equals(reader.getName(), "END"))
                continue;

            switch (reader.getName()) {
                case "DTSTART":
                    startTime = parseTime(reader);
                    break;
                case "DTEND":
                    endTime = parseTime(reader);
                    break;
                case "ATTENDEE":
                    // DELEGATED-FROM, DELEGATED-TO, MEMBERS, SENT-BY
                    // RSVP
                    ArrayList<String[]> params = reader.getParams();
                    Attendee attendee = new Attendee();
                    if (params != null) {
                        for (String[] param : params) {
                            // CN, ROLE, PARTSTAT
                            if (TextUtils.equals(param[0].toUpperCase(), "CN"))
                                attendee.name = param[1];
                            else if (TextUtils.equals(param[0].toUpperCase(), "ROLE")) {
                                // The role is the attendee type (required or optional) of an
                                // attendee.
                                attendee.relationship = CalendarContract.Attendees.RELATIONSHIP_ATTENDEE;
                                // CHAIR counts as required and any unknown role becomes TYPE_NONE.
                                // Any ROLE at all makes the relationship an attendee.
                                switch (param[1].toUpperCase()) {
                                case "OPT-PARTICIPANT":
                                    attendee.type = CalendarContract.Attendees.TYPE_OPTIONAL;
                                    break;
                                case "CHAIR":
                                case "REQ-PARTICIPANT":
                                    attendee.type = CalendarContract.Attendees.TYPE_REQUIRED;
                                    break;
                                default:
                                    attendee.type = CalendarContract.Attendees.TYPE_NONE;
                                }
                            }
                            else if (TextUtils.equals(param[0].toUpperCase(), "PARTSTAT"))
                                switch (param[1].toUpperCase()) {
                                    case "ACCEPTED":
                                        attendee.status = CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
                                        break;
                                    case "DECLINED":
                                        attendee.status = CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
                                        break;
                                    case "TENTATIVE":
                                        attendee.status = CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
                                        break;
                                    case "NEEDS-ACTION":
                                        attendee.status = CalendarContract.Attendees.ATTENDEE_STATUS_INVITED;
                                        break;
                                    default:
                                        attendee.status = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
                                }
                        }
                    }
                    String email = reader.getValue();
                    if(email.length() > 10 && TextUtils.equals(email.substring(0, 7).toUpperCase(), "MAILTO:")) {
                        attendee.email = email.substring(7);
                        attendees.add(attendee);
                    }
                    break;
                case "ORGANIZER":
                    // Same prefix and length rule as for attendees. Only the address is kept and
                    // any CN parameter is ignored.
                    email = reader.getValue();
                    if(email.length() > 10 && TextUtils.equals(email.substring(0, 7).toUpperCase(), "MAILTO:"))
                        organizer = email.substring(7);
                    break;
                case "TRANSP":
                    // Other values leave busyStatus unchanged, which is 0 after resetWithZone.
                    switch (reader.getValue()) {
                        case "OPAQUE":
                            busyStatus = CalendarContract.Events.AVAILABILITY_BUSY;
                            break;
                        case "TRANSPARENT":
                            busyStatus = CalendarContract.Events.AVAILABILITY_FREE;
                            break;
                    }
                    break;
                case "LOCATION":
                    location = reader.getValue();
                    break;
                case "GEO":
                    break;
                case "DURATION":
                    // Applied only at END:VEVENT, where it takes precedence over any DTEND.
                    duration = new DurationValue();
                    try {
                        duration.parse(reader.getValue());
                    } catch (ParseException e) {
                        throw new ICalException("Wrong duration: " + reader.getValue());
                    }
                    break;
                case "SUMMARY":
                    title = reader.getValue();
                    break;
                case "RRULE":
                    rRule = reader.getValue();
                    break;
                case "RDATE":
                    rDate = reader.getValue();
                    break;
                case "EXRULE":
                    exRule = reader.getValue();
                    break;
                case "EXDATE":
                    exDate = reader.getValue();
                    break;
                case "CLASS":
                    // Unknown classes leave accessLevel as it was.
                    switch (reader.getValue()) {
                        case "PUBLIC":
                            accessLevel = CalendarContract.Events.ACCESS_PUBLIC;
                            break;
                        case "PRIVATE":
                            accessLevel = CalendarContract.Events.ACCESS_PRIVATE;
                            break;
                        case "CONFIDENTIAL":
                            accessLevel = CalendarContract.Events.ACCESS_CONFIDENTIAL;
                            break;
                    }
                    break;
                case "ATTACH":
                    Attachment attachment = new Attachment();
                    boolean base64 = false;
                    ArrayList<String[]> props = reader.getParams();
                    if (props != null) {
                        for(String[] prop: props) {
                            // FMTTYPE is matched case-sensitively here, while VALUE below is
                            // matched case-insensitively.
                            if (TextUtils.equals(prop[0], "FMTTYPE"))
                                attachment.setMimeType(prop[1]);
                            // An inline binary attachment is not stored at all, so the loop can
                            // stop at once.
                            if (TextUtils.equals(prop[0].toUpperCase(), "VALUE") && TextUtils.equals(prop[1].toUpperCase(), "BINARY")) {
                                base64 = true;
                                break;
                            }
                        }
                    }
                    if (!base64) {
                        // Without VALUE=BINARY, the property value is kept as the attachment's
                        // URI.
                        attachment.setUri(reader.getValue());
                        attachments.add(attachment);
                    }
                    break;
                // Entering a nested component makes the check at the top of the loop skip every
                // property except END.
                case "BEGIN":
                    // any nested component (such as VALARM) is skipped until its END
                    if (state == STATE_EVENT)
                        state = 7;
                    else
                        throw new ICalException("BEGIN:VALARM");
                    break;
                case "END":
                    // Only END:VALARM leaves a nested component. Any other END there, or an END
                    // other than VEVENT at event level, reaches the throw below.
                    if (state == 7 && TextUtils.equals(reader.getValue(), "VALARM")) {
                        state = STATE_EVENT;
                        break;
                    }
                    if (state == STATE_EVENT && TextUtils.equals(reader.getValue(), "VEVENT")) {
                        // The duration wins over DTEND. With neither present, a start at UTC
                        // midnight gets one full day (start 0 gives end 86400000), and any other
                        // start gets a zero-length event.
                        if (duration != null) {
                            endTime = startTime + duration.getMillis();
                        } else if (endTime == -1) {
                            if (startTime == startTime - startTime % DateUtils.DAY_IN_MILLIS) {
                                // all day event
                                endTime = startTime + DateUtils.DAY_IN_MILLIS;
                            } else {
                                endTime = startTime;
                            }
                        }
                        // The test checks that both times are whole multiples of a day, that is
                        // UTC midnight. A timed event from 00:00Z to the next 00:00Z therefore
                        // also becomes all-day. The flag is only ever set here, never cleared.
                        if (startTime == startTime - startTime % DateUtils.DAY_IN_MILLIS && endTime == endTime - endTime % DateUtils.DAY_IN_MILLIS)
                            allDay = true;
                        if (rRule != null || rDate != null || exRule != null || exDate != null) {
                            // Only the first rule the builder produces is kept.
                            recurrence = new RecurrenceBuilder(rRule, rDate, exRule, exDate).rules[0];
                        }
                        return this;
                    }
                    throw new ICalException("END:" + reader.getValue());
                case "DESCRIPTION":
                    // DESCRIPTION and COMMENT lines are all kept, in file order, each on its own
                    // line of the note.
                    if (!TextUtils.isEmpty(note))
                        note += "\n";
                    note += reader.getValue();
                    break;
                case "COMMENT":
                    if (!TextUtils.isEmpty(note))
                        note += "\n";
                    note += reader.getValue();
                    break;
                case "CATEGORIES":
                    break;
                default:
                    break;

            }
        }
        // Reached when the input ends inside the event. The message reuses the last name and value
        // the reader held.
        throw new ICalException(reader.currentName + ":" + reader.value);
    }

    /**
     * Returns epoch milliseconds. A value ending in Z is read as UTC. One without Z is read in its
     * TZID, or in the device zone if there is none. An unknown TZID falls back to GMT, as
     * TimeZone.getTimeZone does.
     */
    long parseTime(IcsReader reader) {
        SimpleDateFormat sdf;
        Date date;
        // A local flag that shadows the field; the field is set only at END:VEVENT.
        boolean allDay = false;
        String tzid = TimeZone.getDefault().getID();

        ArrayList<String[]> params = reader.getParams();
        if (params != null) {
            // VALUE, TZID
            for (String[] param : params) {
                // Here the parameter names and the DATE value are compared case-sensitively.
                if (TextUtils.equals(param[0], "VALUE") && TextUtils.equals(param[1], "DATE"))
                    allDay = true;
                else if (TextUtils.equals(param[0], "TZID"))
                    tzid = param[1];
            }
        }

        DateTime ts;
        if (allDay) {
            sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                date = sdf.parse(reader.getValue());
            } catch (ParseException e) {
                throw new ICalException("Wrong date: " + reader.getValue());
            }
            // The result stays at UTC midnight, which keeps the all-day test in parseEvent true
            // for date-only values.
            ts = new DateTime(date, DateTimeZone.UTC).withTime(0,0,0,0);
        } else {
            sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                date = sdf.parse(reader.getValue());
            } catch (ParseException e) {
                // Reached when the value lacks the Z suffix, so it is read as local time in tzid.
                sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone(tzid));
                try {
                    date = sdf.parse(reader.getValue());
                } catch (ParseException ex) {
                    throw new ICalException("Wrong date: " + reader.getValue());
                }
            }
            // Only getMillis is used, so the zone of this DateTime does not affect the result.
            ts = new DateTime(date);
        }
        return ts.getMillis();
    }

    /**
     * Returns false on the first IOException, after any lines already written.
     */
    boolean writeTo(FileWriter fileWriter) {
        try {
            fileWriter.append("BEGIN:VEVENT\r\n");
            // A recurring event is written as a zoned DTSTART from originalTime, a DURATION and an
            // RRULE. Otherwise DTSTART and DTEND are written as UTC times.
            if (recurrence != null) {
                fileWriter.append(formatProperty(originalTime, "DTSTART", allDay, true));
                // An all-day event is measured in UTC so the duration comes out in whole days, for
                // example "P1D".
                fileWriter.append("DURATION:" + formatDurationZoned(startTime, endTime, allDay ? "UTC" : timeZone) + "\r\n");
            } else {
                fileWriter.append(formatProperty(startTime, "DTSTART", allDay, false));
                fileWriter.append(formatProperty(endTime, "DTEND", allDay, false));
            }
            if (!TextUtils.isEmpty(title))
                fileWriter.append("SUMMARY:" + title.replace("\n", "\\n") + "\r\n");
            if (!TextUtils.isEmpty(location))
                fileWriter.append("LOCATION:" + location.replace("\n", "\\n") + "\r\n");
            if (!TextUtils.isEmpty(organizer))
                fileWriter.append("ORGANIZER;CN=" + organizer + ":MAILTO:" + organizer + "\r\n");
            if (!TextUtils.isEmpty(note))
                fileWriter.append("DESCRIPTION:" + note.replace("\n", "\\n") + "\r\n");
            if (recurrence != null)
                fileWriter.append("RRULE:" + recurrence.toString() + "\r\n");
            // Any status other than busy, such as free or tentative, is written as TRANSPARENT.
            fileWriter.append("TRANSP:");
            if (busyStatus == CalendarContract.Events.AVAILABILITY_BUSY)
                fileWriter.append("OPAQUE\r\n");
            else
                fileWriter.append("TRANSPARENT\r\n");
            // An access level matching none of the three, such as the default, writes no CLASS
            // line.
            if (accessLevel == CalendarContract.Events.ACCESS_PRIVATE)
                fileWriter.append("CLASS:PRIVATE\r\n");
            else if (accessLevel == CalendarContract.Events.ACCESS_PUBLIC)
                fileWriter.append("CLASS:PUBLIC\r\n");
            else if (accessLevel == CalendarContract.Events.ACCESS_CONFIDENTIAL)
                fileWriter.append("CLASS:CONFIDENTIAL\r\n");

            // The Z in the pattern writes a numeric offset, so the stamp ends in "+0000" rather
            // than a Z. The same stamp is reused in the UID.
            String stamp = formatStamp(System.currentTimeMillis());
            fileWriter.append("DTSTAMP:" + stamp + "\r\n");

            // The UID is the second, the process id and a running count, so events written in the
            // same second by one process get different UIDs.
            fileWriter.append("UID:" + stamp + "-" + android.os.Process.myPid() + "-" + (uidCount++) + "@calendar.example\r\n" );

            if (attendees.size() > 0) {
                for (Attendee attendee : attendees) {
                    fileWriter.append("ATTENDEE");
                    if (!TextUtils.isEmpty(attendee.name))
                        fileWriter.append(";CN=" + attendee.name);
                    fileWriter.append(";ROLE=");
                    // Only an attendee relationship is written as required; none and organizer
                    // both become OPT-PARTICIPANT.
                    if (attendee.relationship == CalendarContract.Attendees.RELATIONSHIP_ATTENDEE) {
                        fileWriter.append("REQ-PARTICIPANT");
                    } else {
                        fileWriter.append("OPT-PARTICIPANT");
                    }

                    fileWriter.append(";PARTSTAT=");
                    // Invited and any unmapped status are written as NEEDS-ACTION.
                    switch (attendee.status) {
                        case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                            fileWriter.append("ACCEPTED");
                            break;
                        case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
                            fileWriter.append("DECLINED");
                            break;
                        case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                            fileWriter.append("TENTATIVE");
                            break;
                        default:
                            fileWriter.append("NEEDS-ACTION");
                            break;
                    }
                    fileWriter.append(":MAILTO:" + attendee.email + "\r\n");
                }
            }

            if (attachments.size() > 0) {
                for (Attachment attachment : attachments) {
                    // A URI is written when present, otherwise the attachment's data. The MIME
                    // type is always written.
                    fileWriter.append("ATTACH;FMTTYPE=" + attachment.getMimeType());
                    if (TextUtils.isEmpty(attachment.getUri())) {
                        fileWriter.append(":" + attachment.getData());
                    } else
                        fileWriter.append(":" + attachment.getUri());
                    fileWriter.append("\r\n");
                }
            }

            fileWriter.append("END:VEVENT\r\n");
            return true;
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * The clock time is in timeZone only when zoned is set and the event is not all-day; otherwise
     * it is in UTC and gets a Z suffix, for example 0 gives "DTSTART:19700101T000000Z". Zoned
     * values carry TZID=timeZone.
     */
    String formatProperty(long timestamp, String name, boolean allDay, boolean zoned) {
        String value;
        SimpleDateFormat sdf;

        sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        // The same condition picks the suffix below, so the zone used and the Z or TZID marker
        // always agree.
        if (!zoned || allDay)
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        else
            sdf.setTimeZone(TimeZone.getTimeZone(timeZone));

        Date date = new Date(timestamp);
        value = sdf.format(date);

        if (!zoned || allDay) {
            value = name + ":" + value + "Z" + "\r\n";
        } else {
            value = name + ";TZID=" + timeZone + ":" + value + "\r\n";
        }
        return value;
    }

    /**
     * Current-time stamp in UTC for DTSTAMP and the UID.
     */
    String formatStamp(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date(timestamp);
        return sdf.format(date);
    }

    /**
     * The length is measured between two instants, so the zone does not change the result. An ID
     * Joda does not know makes DateTimeZone.forID throw.
     */
    String formatDurationZoned(long startTime, long endTime, String zoneID)
    {
        return formatDuration(
                new DateTime(startTime, DateTimeZone.forID(zoneID)),
                new DateTime(endTime, DateTimeZone.forID(zoneID)));
    }

    /**
     * Uses the largest whole unit that divides the length: 172800000 ms gives "P2D" and 10800000
     * gives "PT3H". Zero gives "P0D", and milliseconds below a second are dropped.
     */
    public static String formatDuration(DateTime startDate, DateTime endDate) {
        // An end before the start gives a negative count: -3600000 ms is not whole days but is
        // whole hours, so it gives "PT-1H".
        Duration duration = new Duration(startDate, endDate);
        long ms = duration.getMillis();
        if (ms % DateUtils.DAY_IN_MILLIS == 0)
            return String.format("P%dD", (int)(ms / DateUtils.DAY_IN_MILLIS));
        if (ms % DateUtils.HOUR_IN_MILLIS == 0)
            return String.format("PT%dH", (int)(ms / DateUtils.HOUR_IN_MILLIS));
        if (ms % DateUtils.MINUTE_IN_MILLIS == 0)
            return String.format("PT%dM", (int)(ms / DateUtils.MINUTE_IN_MILLIS));
        // Used when the length is not whole minutes: 90000 ms gives "PT90S".
        return String.format("PT%dS", (int)(ms / DateUtils.SECOND_IN_MILLIS));
    }

}
