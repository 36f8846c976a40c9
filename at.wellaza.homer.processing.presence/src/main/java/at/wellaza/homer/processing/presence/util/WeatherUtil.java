package at.wellaza.homer.processing.presence.util;

import at.wellaza.homer.processing.presence.impl.YahooWeatherServiceFixed;

import com.github.fedy2.weather.data.Channel;
import com.github.fedy2.weather.data.unit.DegreeUnit;
import com.github.fedy2.weather.data.unit.Time;
import com.github.fedy2.weather.data.unit.TimeConvention;

import org.apache.log4j.Logger;
import org.joda.time.LocalTime;

/**
 * Access to the weather forecast feed.
 */
public final class WeatherUtil {

    private static final Logger log = Logger.getLogger(WeatherUtil.class);

    private WeatherUtil() {
    }

    /**
     * @return the forecast channel for the location, or null when it cannot be read
     */
    public static Channel getWeatherForecast(String woeid, DegreeUnit unit) {
        try {
            // Any exception, such as a failed feed read, is logged and becomes null, so callers
            // must check for null.
            return new YahooWeatherServiceFixed().getForecast(woeid, unit);
        } catch (Exception ex) {
            log.error("Error reading weather forecast for '" + woeid + "'", ex);
            return null;
        }
    }

    /**
     * Converts the feed's 12-hour time, e.g. 7:05 pm, to a local time (19:05); null stays null.
     */
    public static LocalTime convertTime(Time time) {
        if (time == null) {
            return null;
        }
        // % 12 maps 12 to 0, so 12:10 am gives 00:10 and 12:10 pm gives 12:10.
        int hours = time.getHours() % 12;
        if (time.getConvention() == TimeConvention.PM) {
            hours += 12;
        }
        return new LocalTime(hours, time.getMinutes());
    }
}
