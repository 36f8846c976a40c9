/*
 * Measures rain for a flat and classifies it by hourly rate. getValue takes, for each device of
 * the flat, the spread between the smallest and largest non-negative reading in the period and
 * returns the mean of those spreads across devices. The getRainType overloads obtain a value
 * through BasicServiceImpl's getValue overloads, using the default mode and default period where
 * none is given. They hand it with the same period to the final getRainType, which scales it to
 * one hour and maps the rate to a RainType.
 */
package at.wellaza.homer.processing.data.impl;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.wellaza.homer.processing.data.Constants;
import at.wellaza.homer.processing.data.RainService;
import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;
import at.wellaza.homer.processing.data.enumerations.RainType;
import at.wellaza.homer.processing.data.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Implementation of the {@link RainService} interface.
 * 
 */
public class RainServiceImpl extends BasicServiceImpl implements RainService {

    private static final Logger log = Logger.getLogger(RainServiceImpl.class);

    public RainServiceImpl() {

        // Fixes the device type and message type this service is bound to in BasicServiceImpl;
        // init and destroy only log.
        super(DeviceType.MDC_AI_TYPE_SENSOR_WEATHER_RAIN,
              DeviceMessageType.MDC_AI_FLAG_SENSOR_WEATHER_RAIN_READING);
    }

    @Override
    public void init () {

        log.info("Initialize " + this.getClass().getSimpleName() + "...");
    }

    @Override
    public void destroy () {

        log.info("Destroy " + this.getClass().getSimpleName() + "...");
    }

    @Override
    public Double getValue (int flatId, AverageCalculationMode mode, long calculationPeriod, TimeUnit timeUnit,
            List<Integer> excludedDevices) {

        List<Integer> deviceIds = getDeviceIds(flatId, excludedDevices);

        // NaN, not null, marks a flat without devices; getRainType then yields NONE because every
        // comparison with NaN is false.
        if (deviceIds == null || deviceIds.isEmpty()) {
            return Double.NaN;
        }
        
        log.debug("getValue: devices: " + deviceIds);

        Map<Integer, Double> deviceAmounts = new HashMap<>();

        // Example: readings 3.0, 5.5, -1.0 and 4.0 in the period give min 3.0 and max 5.5, so the
        // device adds 2.5; a device with a single reading 4.0 adds 0.0. Devices without messages
        // add nothing and do not lower the mean.
        for (Integer deviceId : deviceIds) {

            // Messages come from the base class per device and period; a null list and an empty
            // list are treated alike.
            List<DBMessage> messages = super.getMessagesForPeriod(calculationPeriod, timeUnit, deviceId);

            if (messages != null && messages.size() > 0) {

                double deviceMin = Double.POSITIVE_INFINITY;
                // Max starts at 0 and only non-negative readings count; if none qualify, min stays
                // infinite and the device is left out like one without messages.
                double deviceMax = 0.0;

                for (DBMessage message : messages) {
                    if (message.getData2() >= 0) {
                        deviceMin = Math.min(deviceMin, message.getData2());
                        deviceMax = Math.max(deviceMax, message.getData2());
                    }
                }

                if (deviceMin <= deviceMax) {
                    deviceAmounts.put(deviceId, Math.abs(deviceMax - deviceMin));
                }
            }
        }
        
        log.debug("getValue: amounts: " + deviceAmounts);

        // The mean is over the devices that produced an amount, not over all devices of the flat.
        return Util.mean(deviceAmounts.values());
    }

    @Override
    public RainType getRainType (int flatId) {

        // The value passed has no period here, so the default period and unit are assumed for the
        // hourly projection.
        return getRainType(super.getValue(flatId, Constants.DEFAULT_MODE), Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT);
    }

    @Override
    public RainType getRainType (int flatId, List<Integer> excludedDevices) {

        return getRainType(super.getValue(flatId, Constants.DEFAULT_MODE, excludedDevices), Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT);
    }

    @Override
    public RainType getRainType (int flatId, int... excludedDeviceIds) {

        return getRainType(super.getValue(flatId, Constants.DEFAULT_MODE, excludedDeviceIds), Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT);
    }

    @Override
    public RainType getRainType (int flatId, long calculationPeriod, TimeUnit timeUnit) {

        // The same period is used both to compute the value and to project it to an hour, so the
        // rate matches the window the amount was measured over.
        return getRainType(super.getValue(flatId, Constants.DEFAULT_MODE, calculationPeriod, timeUnit),
                           calculationPeriod,
                           timeUnit);
    }

    @Override
    public RainType getRainType (int flatId, long calculationPeriod, TimeUnit timeUnit, int... excludedDeviceIds) {

        return getRainType(super.getValue(flatId, Constants.DEFAULT_MODE, calculationPeriod, timeUnit, excludedDeviceIds),
                           calculationPeriod,
                           timeUnit);
    }

    @Override
    public RainType getRainType (int flatId, long calculationPeriod, TimeUnit timeUnit, List<Integer> excludedDeviceIds) {

        return getRainType(super.getValue(flatId, Constants.DEFAULT_MODE, calculationPeriod, timeUnit, excludedDeviceIds),
                           calculationPeriod,
                           timeUnit);
    }

    @Override
    public RainType getRainType (int flatId, AverageCalculationMode mode) {

        return getRainType(super.getValue(flatId, mode), Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT);
    }

    @Override
    public RainType getRainType (int flatId, AverageCalculationMode mode, List<Integer> excludedDevices) {

        return getRainType(super.getValue(flatId, mode, excludedDevices), Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT);
    }

    @Override
    public RainType getRainType (int flatId, AverageCalculationMode mode, int... excludedDeviceIds) {

        return getRainType(super.getValue(flatId, mode, excludedDeviceIds), Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT);
    }

    @Override
    public RainType getRainType (int flatId, AverageCalculationMode mode, long calculationPeriod, TimeUnit timeUnit) {

        return getRainType(super.getValue(flatId, mode, calculationPeriod, timeUnit), calculationPeriod, timeUnit);
    }

    @Override
    public RainType getRainType (int flatId, AverageCalculationMode mode, long calculationPeriod, TimeUnit timeUnit,
            int... excludedDeviceIds) {

        return getRainType(super.getValue(flatId, mode, calculationPeriod, timeUnit, excludedDeviceIds),
                           calculationPeriod,
                           timeUnit);
    }

    @Override
    public RainType getRainType (int flatId, AverageCalculationMode mode, long calculationPeriod, TimeUnit timeUnit,
            List<Integer> excludedDeviceIds) {

        return getRainType(super.getValue(flatId, mode, calculationPeriod, timeUnit, excludedDeviceIds),
                           calculationPeriod,
                           timeUnit);
    }

    @Override
    public final RainType getRainType (final Double value) {

        // Treats the value as measured over the default period and unit.
        return getRainType(value, Constants.DEFAULT_PERIOD, Constants.DEFAULT_UNIT);
    }

    @Override
    public final RainType getRainType (final Double value, final long calculationPeriod, final TimeUnit timeUnit) {

        if (value == null || timeUnit == null) {
            return RainType.UNKNOWN;
        }

        // Example: 1.5 over 15 minutes gives factor 3600000 / 900000 = 4 and 6.0 per hour, which
        // is MODERATE. toMillis truncates, so a zero period or one shorter than a millisecond
        // gives 0 ms and an infinite factor. Any positive value then counts as VIOLENT, and a zero
        // value becomes NaN.
        final double factor = (double) TimeUnit.HOURS.toMillis(1) / (double) timeUnit.toMillis(calculationPeriod);
        final double valuePerHour = value * factor;

        log.debug("Amount projected to an hour (value: " + value + ", period: " + calculationPeriod + ", unit: " + timeUnit
                + ", factor: " + factor + "): " + valuePerHour);

        // Lower bounds are inclusive and upper bounds exclusive, so exactly 2.5 is MODERATE and
        // exactly 10.0 is HEAVY; zero, negative and NaN rates fall through every check to NONE.
        if (valuePerHour > 0.0 && valuePerHour < 2.5) {

            return RainType.LIGHT;
        }

        if (valuePerHour >= 2.5 && valuePerHour < 10.0) {

            return RainType.MODERATE;
        }

        if (valuePerHour >= 10.0 && valuePerHour < 50.0) {

            return RainType.HEAVY;
        }

        if (valuePerHour >= 50.0) {

            return RainType.VIOLENT;
        }

        return RainType.NONE;
    }
}
