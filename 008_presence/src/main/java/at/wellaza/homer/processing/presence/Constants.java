/*
 * Defines the configuration PID and property keys for presence processing, plus an HH:mm time
 * format and a parse helper that returns null instead of throwing.
 */
package at.wellaza.homer.processing.presence;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

public final class Constants {
	
	private Constants() {}
	
	public static final String CONFIG_PID = "at.wellaza.homer.processing.presence";
	
	/**
	 * Unlike the KEY_ constants, this key carries the full PID prefix.
	 */
	public static final String CONFIGURATION_KEY_ENABLED = CONFIG_PID + ".enabled";
	public static final String KEY_INITIAL_ENABLED = "initial.enabled";
	public static final String KEY_WEATHER_FALLBACK_SUNRISE = "weather.fallback.sunrise";
	public static final String KEY_WEATHER_FALLBACK_SUNSET = "weather.fallback.sunset";
	public static final String KEY_WEATHER_WOEID = "weather.woeid";
	public static final String KEY_RECALCULATION_TIME = "recalculation.time";

	public static final int SECONDS_PER_DAY = 60 * 60 * 24;

	public static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");

	/**
	 * Wraps the HH:mm parser with a null printer, so this formatter can parse but not print.
	 */
	protected static final DateTimeFormatter TIME_PARSER = 
			new DateTimeFormatterBuilder()
					.append(null, new DateTimeParser[] {TIME_FORMAT.getParser()})
					.toFormatter();
	
	/**
	 * Returns null on any failure, such as null input or "25:00", so callers must check for null.
	 */
	public static LocalTime parseTime(String value) {
		try {
			return TIME_PARSER.parseLocalTime(value);
		} catch (Throwable e) {
			return null;
		}
	}
}
