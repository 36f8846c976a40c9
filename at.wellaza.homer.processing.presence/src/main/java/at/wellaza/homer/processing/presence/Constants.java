package at.wellaza.homer.processing.presence;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

/**
 * The OSGi service for the presence simulator has to be instantiated and configured before it may be used. Configuration can either be made via provided
 * methods or via OSGi configuration data. A configuration is identified by its PID.
 */
public final class Constants {

    /**
     * The OSGi service identifier. All OSGi configuration has to be set for this PID. Setting the flag {@value #CONFIGURATION_KEY_ENABLED} to true will
     * activate the service.
     */
    public static final String CONFIG_PID = "at.wellaza.homer.processing.presence";

    /**
     * If the <tt>presence simulator</tt> service is active or inactive. Can be set to <tt>true</tt> or <tt>false</tt>.
     */
    public static final String CONFIGURATION_KEY_ENABLED = CONFIG_PID + ".enabled";

    /**
     * Key to get the time of the recalculation of the schedules.
     */
    public static final String KEY_RECALCULATION_TIME = "recalculation.time";

    /**
     * Key for the yahoo woeid to get weather information. If this woeid isn't set, no weather data will be fetched and the following keys are used for sunset and
     * sunrise.
     */
    public static final String KEY_WEATHER_WOEID = "weather.woeid";

    /**
     * Key for a fallback sunset used when no weather information is loaded.
     */
    public static final String KEY_WEATHER_FALLBACK_SUNSET = "weather.fallback.sunset";

    /**
     * Key for a fallback sunrise used when no weather information is loaded.
     */
    public static final String KEY_WEATHER_FALLBACK_SUNRISE = "weather.fallback.sunrise";

    /**
     * Key for initial simulation state. If the simulation shall be turned on initially, this value can be set to true.
     */
    public static final String KEY_INITIAL_ENABLED = "initial.enabled";

    /**
     * Key for configuration entries for actuators. For every trigger a key has to be specified.
     */
    public static final String KEY_PREFIX_ACTUATOR = "actuator.";

    /**
     * Key for configuration entries for sensors. For every trigger a key has to be specified.
     */
    public static final String KEY_PREFIX_SENSOR = "sensor.";

    /**
     * The representation to specify the time for a trigger. The following fields are allowed:
     * <ul>
     * <li>HH from 00-23</li>
     * <li>mm from 00-59</li>
     * </ul>
     * These fields have to be separated with a colon (":").
     */
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");

    /**
     * The time format parser
     */
    protected static final DateTimeFormatter TIME_PARSER = new DateTimeFormatterBuilder().append(null, new DateTimeParser[]{TIME_FORMAT.getParser()}).toFormatter();

    /**
     * How many second a day contains in seconds.
     */
    public static final int SECONDS_PER_DAY = 60 * 60 * 24;

    /**
     * Holds only static keys and helpers, so instances cannot be created.
     */
    private Constants()
    {
        // no instance
    }

    /**
     * Parses a time according to the format {@link #TIME_FORMAT}.
     * 
     * @param time
     *            The time to parse.
     * @return The parsed time or null if the time is no a valid time string.
     * @see #TIME_FORMAT
     */
    public static LocalTime parseTime(String time)
    {
        // Every failure, including Errors as well as malformed or out-of-range input, is caught
        // here and reported the same way, so this method never throws.
        try
        {
            // TIME_PARSER has no printer, so it can only parse and not format. Parsing needs the
            // whole string to match "HH:mm": "07:30" gives 07:30, while "07:30:00" or "25:00"
            // fails.
            return TIME_PARSER.parseLocalTime(time);
        }
        catch (Throwable e)
        { // NOSONAR just ignore exception
            // Null is the only failure signal. Callers must check for it before using the result,
            // because a bad configured time cannot be told apart from any other failure.
            return null;
        }
    }
}
