/*
 * Binds BasicServiceImpl to DeviceType.MDC_AI_TYPE_SENSOR_TEMP and the temperature reading message
 * type; it adds no computation of its own, and init and destroy only log the simple class name.
 * IndoorClimateServiceImpl reads its last and period values and subscribes to it per flat.
 */
package at.wellaza.homer.processing.data.impl;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.wellaza.homer.processing.data.TemperatureInsideService;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link TemperatureInsideService}.
 * 
 */
public class TemperatureInsideServiceImpl extends BasicServiceImpl implements TemperatureInsideService {

    private static final Logger log = Logger.getLogger(TemperatureInsideServiceImpl.class);

    public TemperatureInsideServiceImpl() {

        super(DeviceType.MDC_AI_TYPE_SENSOR_TEMP,
              DeviceMessageType.MDC_AI_FLAG_SENSOR_TEMPERATURE_READING);
    }

    @Override
    public void init () {

        log.info("Initialize " + this.getClass().getSimpleName() + "...");
    }

    @Override
    public void destroy () {

        log.info("Destroy " + this.getClass().getSimpleName() + "...");
    }
}
