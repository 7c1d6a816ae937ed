package net.torbedex.cal.ICS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.torbedex.cal.CalendarEvent2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recurrence and duration of imported VEVENTs, as the import reads them. */
@RunWith(RobolectricTestRunner.class)
public class IcsRecurrenceTest {

    private List<CalendarEvent2> read(String body) throws Exception {
        File file = File.createTempFile("import", ".ics");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + body + "END:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8));
        }
        List<CalendarEvent2> events = new ArrayList<>();
        new ICalCalendar().readEvents(RuntimeEnvironment.getApplication().getContentResolver(), Uri.fromFile(file), "UTC",
                event -> { if (event != null) events.add(event); });
        return events;
    }

    @Test
    public void weeklyRuleAndDurationLand() throws Exception {
        List<CalendarEvent2> events = read("BEGIN:VEVENT\r\nUID:1\r\nSUMMARY:Standup\r\nDTSTART:20250602T090000Z\r\n"
                + "DURATION:PT1H30M\r\nRRULE:FREQ=WEEKLY;BYDAY=MO,WE;COUNT=4\r\nEND:VEVENT\r\n");
        assertEquals(1, events.size());
        CalendarEvent2 event = events.get(0);
        assertEquals("FREQ=WEEKLY;BYDAY=MO,WE;COUNT=4", event.recurrence.toString());
        assertEquals(5 /* weekly */, event.recurrence.frequency);
        assertEquals(90 * 60000L, event.endTime - event.startTime);
    }

    @Test(expected = ICalException.class)
    public void badRuleIsAnImportError() throws Exception {
        read("BEGIN:VEVENT\r\nUID:3\r\nDTSTART:20250602T090000Z\r\nRRULE:FREQ=SOMETIMES\r\nEND:VEVENT\r\n");
    }

    @Test
    public void eventWithoutRuleHasNoRecurrence() throws Exception {
        List<CalendarEvent2> events = read("BEGIN:VEVENT\r\nUID:2\r\nSUMMARY:Once\r\nDTSTART:20250602T090000Z\r\n"
                + "DURATION:P1D\r\nEND:VEVENT\r\n");
        assertNull(events.get(0).recurrence);
        assertEquals(86400000L, events.get(0).endTime - events.get(0).startTime);
    }
}
