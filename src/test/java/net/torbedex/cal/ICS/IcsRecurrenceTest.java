/*
 * Checks that ICalCalendar.readEvents throws ICalException for an RRULE with an unknown frequency.
 */
package net.torbedex.cal.ICS;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recurrence of imported VEVENTs, as the import reads them. */
@RunWith(RobolectricTestRunner.class)
public class IcsRecurrenceTest {

    private void read(String body) throws Exception {
        File file = File.createTempFile("import", ".ics");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + body + "END:VCALENDAR\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reads with zone "UTC" and a callback that ignores each event, so only whether parsing
        // throws matters.
        new ICalCalendar().readEvents(RuntimeEnvironment.getApplication().getContentResolver(), Uri.fromFile(file), "UTC",
                event -> { });
    }

    /**
     * FREQ=SOMETIMES is not a recurrence frequency, so the read must throw ICalException.
     */
    @Test(expected = ICalException.class)
    public void badRuleIsAnImportError() throws Exception {
        read("BEGIN:VEVENT\r\nUID:3\r\nDTSTART:20250602T090000Z\r\nRRULE:FREQ=SOMETIMES\r\nEND:VEVENT\r\n");
    }
}
