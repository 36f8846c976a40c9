/*
 * Checks the presence time helpers: Util rewrites schedule strings and splits spans into start and
 * end LocalTimes, and WeatherUtil turns twelve-hour feed times into LocalTimes.
 */
package at.wellaza.homer.processing.presence.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.github.fedy2.weather.data.unit.Time;
import com.github.fedy2.weather.data.unit.TimeConvention;

import org.joda.time.LocalTime;
import org.junit.Test;

public class PresenceUtilTest {

    @Test(timeout = 10000)
    public void bracketsAreEvaluatedAndSpansParsed() {
        // Whitespace is dropped and the bracketed sum is worked out: 18:45 minus 30 minutes gives
        // 18:15.
        assertEquals("18:15-23:00", Util.prepareProperty(" (18:45 - 30) - 23:00 "));
        assertEquals("07:30+15", Util.prepareProperty("(06:30+60)+15"));
        // A bracket naming sunset is kept as written, while a purely numeric one such as
        // (06:30+60) becomes 07:30.
        assertEquals("(sunset-30)-22:00,(sunset-30)-23:00,07:30", Util.prepareProperty("(sunset-30)-22:00, (sunset-30)-23:00, (06:30+60)"));
        assertEquals(new LocalTime(6, 30), Util.getStartTime("06:30+60"));
        assertEquals(new LocalTime(7, 30), Util.getEndTime("06:30+60"));
        assertEquals(new LocalTime(9, 0), Util.getEndTime("06:30-09:00"));
        assertNull(Util.getEndTime("06:30"));
        assertNull(Util.getStartTime("25:00"));
    }

    @Test
    public void feedTimesBecomeLocalTimes() {
        assertEquals(new LocalTime(19, 5), WeatherUtil.convertTime(new Time(7, 5, TimeConvention.PM)));
        // Twelve AM maps to hour 0, while twelve PM stays hour 12.
        assertEquals(new LocalTime(0, 10), WeatherUtil.convertTime(new Time(12, 10, TimeConvention.AM)));
        assertEquals(new LocalTime(12, 30), WeatherUtil.convertTime(new Time(12, 30, TimeConvention.PM)));
        assertNull(WeatherUtil.convertTime(null));
    }
}
