/*
 * Extends the library's Yahoo weather service so requests are built against the forecastrss base
 * URL held in the constant; constructors only pass through to the parent.
 */
package at.wellaza.homer.processing.presence.impl;

import com.github.fedy2.weather.YahooWeatherService;
import com.github.fedy2.weather.data.unit.DegreeUnit;

import java.net.Proxy;

import javax.xml.bind.JAXBException;

public class YahooWeatherServiceFixed extends YahooWeatherService {

    public static final String WEATHER_SERVICE_BASE_URL_FIXED = "http://xml.weather.yahoo.com/forecastrss";

    public YahooWeatherServiceFixed() throws JAXBException {
        super();
    }

    public YahooWeatherServiceFixed(Proxy proxy) throws JAXBException {
        super(proxy);
    }

    /**
     * Builds the query by hand, e.g. woeid "12345" with CELSIUS gives
     * "...forecastrss?w=12345&u=c"; a null unit throws NullPointerException at the switch.
     */
    @Override
    protected String composeUrl(String woeid, DegreeUnit unit) {

        // Build url
        StringBuilder url = new StringBuilder(WEATHER_SERVICE_BASE_URL_FIXED);
        url.append('?').append("w").append('=').append(woeid);
        url.append('&').append("u").append('=');
        switch (unit) {
            case CELSIUS:
                url.append('c');
                break;
            case FAHRENHEIT:
                url.append('f');
                break;
            // Any other unit leaves "u=" with no letter.
            default:
                break;
        }

        return url.toString();
    }
}
