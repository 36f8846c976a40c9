/*
 * Holds shared static defaults: a period of 60 in DEFAULT_UNIT minutes, one hour, and MEAN as the
 * averaging mode; the private constructor blocks instances.
 */
package at.wellaza.homer.processing.data;

import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;

import java.util.concurrent.TimeUnit;

public final class Constants {

    public static final int DEFAULT_PERIOD = 60;

    public static final TimeUnit DEFAULT_UNIT = TimeUnit.MINUTES;

    public static final AverageCalculationMode DEFAULT_MODE = AverageCalculationMode.MEAN;

    private Constants() {
        // prevent from instantiation
    }

}
