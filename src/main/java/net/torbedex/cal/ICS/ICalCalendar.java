/*
 * Reads an iCalendar file through a content resolver and passes each VEVENT, parsed by ICalEvent,
 * to an EventListener, then calls it once more with null. An integer state tracks which top-level
 * component is open, and bad nesting raises the unchecked ICalException. Writing goes the other
 * way. open creates the file and writes the calendar header, writeEvent appends one VEVENT per
 * call, and close writes the footer and closes the file. These three share the writer field, so
 * they must run in that order on the same instance.
 */
package net.torbedex.cal.ICS;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.nio.charset.StandardCharsets;

import net.torbedex.cal.EventDetails;

public class ICalCalendar {

    /**
     * Set only by a successful open; writeEvent and close depend on it.
     */
    FileWriter writer;

    /**
     * Every event is reset to timeZone before parsing, so timeZone is the zone each event carries.
     * The listener is called synchronously from inside the loop.
     */
    public void readEvents(ContentResolver contentResolver, Uri fileUri, String timeZone, EventListener eventListener) throws FileNotFoundException, SecurityException {
        // The file is UTF-8 text, as RFC 5545 has it; the reader may push back up to 255 chars. A
        // byte-order mark at the start is skipped.
        PushbackReader text = new PushbackReader(new InputStreamReader(contentResolver.openInputStream(fileUri), StandardCharsets.UTF_8), 255);
        // End of stream (-1) is not pushed back, so an empty file stays empty for the reader
        // below.
        try {
            int first = text.read();
            if (first != '\uFEFF' && first != -1)
                text.unread(first);
        } catch (IOException e) {
            // The read failure is rethrown as the unchecked ICalException with the same message.
            throw new ICalException(e.getMessage());
        }
        IcsReader reader = new IcsReader(text);
        // 0 means outside any calendar, 1 inside VCALENDAR, 3 VTODO, 4 VJOURNAL, 5 VFREEBUSY and 6
        // VTIMEZONE. VEVENT needs no state because parseEvent consumes it whole.
        int state = 0;

        /* BEGIN:VCALENDAR
           VERSION:
           CALSCALE:
           METHOD:
           PRODID:
           (
           BEGIN:VTIMEZONE
           BEGIN:STANDARD | DAYLIGHT
           END:STANDARD | DAYLIGHT
           END:VTIMEZONE)*
           (
           BEGIN:VEVENT
           END:VEVENT
           BEGIN:VTODO
           END:VTODO
           BEGIN:VJOURNAL
           END:VJOURNAL
           BEGIN:VFREEBUSY
           END:VFREEBUSY
           )
           END:VCALENDAR
        */

        while(reader.readProperty()) {
            // Names not listed, including every property inside VTODO, VJOURNAL, VFREEBUSY or
            // VTIMEZONE, match no case and are ignored.
            switch (reader.getName()) {
                case "VERSION":
                case "PRODID":
                case "METHOD":
                case "CALSCALE":
                    break;
                case "BEGIN":
                    switch (reader.getValue()) {
                        case "VCALENDAR":
                            // Not checked against the current state, so a repeated BEGIN:VCALENDAR
                            // simply re-enters state 1.
                            state = 1;
                            break;
                        case "VTIMEZONE":
                            if (state != 1)
                                throw new ICalException("BEGIN:VTIMEZONE");
                            // BEGIN:STANDARD and BEGIN:DAYLIGHT have no case below, so they are
                            // ignored while state stays 6.
                            state = 6;
                            break;
                        case "VEVENT":
                            if (state != 1)
                                throw new ICalException("BEGIN:VEVENT");
                            // parseEvent reads up to and including END:VEVENT, so the outer loop
                            // never sees that END and state remains 1.
                            ICalEvent event = new ICalEvent(new EventDetails());
                            event.resetWithZone(timeZone);
                            eventListener.onEvent(event.parseEvent(reader));
                            break;
                        case "VTODO":
                            if (state != 1)
                                throw new ICalException("BEGIN:VTODO");
                            state = 3;
                            break;
                        case "VJOURNAL":
                            if (state != 1)
                                throw new ICalException("BEGIN:VJOURNAL");
                            state = 4;
                            break;
                        case "VFREEBUSY":
                            if (state != 1)
                                throw new ICalException("BEGIN:VFREEBUSY");
                            state = 5;
                            break;
                    }
                    break;
                case "END":
                    // END values without a case, such as STANDARD or DAYLIGHT, are ignored.
                    switch (reader.getValue()) {
                        case "VCALENDAR":
                            if (state != 1)
                                throw new ICalException("END:VCALENDAR");
                            state = 0;
                            break;
                        case "VTIMEZONE":
                            if (state != 6)
                                throw new ICalException("END:VTIMEZONE");
                            state = 1;
                            break;
                        case "VTODO":
                            if (state != 3)
                                throw new ICalException("END:VTODO");
                            state = 1;
                            break;
                        case "VJOURNAL":
                            if (state != 4)
                                throw new ICalException("END:VJOURNAL");
                            state = 1;
                            break;
                        case "VFREEBUSY":
                            if (state != 5)
                                throw new ICalException("END:VFREEBUSY");
                            state = 1;
                            break;
                    }
                    break;
            }
        }
        // Sent after the input runs out, whether or not END:VCALENDAR was seen.
        eventListener.onEvent(null);
    }

    /**
     * Truncates or creates the file. On an IOException the result is false and writeEvent must not
     * be called.
     */
    public boolean open(File file) {
        try {
            writer = new FileWriter(file);
            writer.append("BEGIN:VCALENDAR\n"+
                    "PRODID:-//TorbeDex//ExampleSoft//\n"+
                    "VERSION:2.0\n"+
                    "CALSCALE:GREGORIAN\n" +
                    "METHOD:PUBLISH\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The details are copied into an ICalEvent, which writes the VEVENT. The result is false if
     * the write failed.
     */
    public boolean writeEvent(EventDetails source) {
        ICalEvent event = new ICalEvent(source);
        return event.writeTo(writer);
    }

    public boolean close() {
        try {
            // The footer gets no line terminator, so it is the last text in the file.
            writer.append("END:VCALENDAR");
            writer.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
