/*
 * Checks SunTimes against known values for a given latitude, longitude, day and zone, and that a
 * far-northern place at midsummer gets no sunrise or sunset. Results are formatted in the place's
 * own zone, so the comparison does not depend on the device's zone.
 */
package net.torbedex.cal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The day view's sunrise and sunset, for a known place and date and for polar day. */
@RunWith(RobolectricTestRunner.class)
public class SunTimesTest {

    /**
     * Minute precision only, in the given zone; seconds are dropped rather than rounded.
     */
    private static String clock(Date date, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(zone);
        return format.format(date);
    }

    @Test
    public void londonMidsummer() {
        TimeZone london = TimeZone.getTimeZone("Europe/London");
        Date day = new Date(1750464000000L); // 2025-06-21 00:00 UTC, as the day view passes it
        // Latitude comes first, then longitude, with west given as negative.
        SunTimes sun = new SunTimes(51.5074, -0.1278, day, london);
        assertEquals("2025-06-21 04:43", clock(sun.getSunrise(), london));
        assertEquals("2025-06-21 21:21", clock(sun.getSunset(), london));
    }

    @Test
    public void polarDayHasNeitherSunriseNorSunset() {
        TimeZone oslo = TimeZone.getTimeZone("Europe/Oslo");
        SunTimes sun = new SunTimes(69.6496, 18.9560, new Date(1750464000000L), oslo);
        // With the sun never setting, both getters return null instead of an instant.
        assertNull(sun.getSunrise());
        assertNull(sun.getSunset());
    }
}
