/*
 * Binds BasicServiceImpl to DeviceType.MDC_AI_TYPE_SENSOR_TEMP_OUTSIDE with the same temperature
 * reading message type as the inside service, so only the device type tells the two apart; it adds
 * no computation of its own, and init and destroy only log the simple class name.
 */
package at.wellaza.homer.processing.data.impl;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.wellaza.homer.processing.data.TemperatureOutsideService;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link TemperatureOutsideService}.
 * 
 */
public class TemperatureOutsideServiceImpl extends BasicServiceImpl implements TemperatureOutsideService {

    private static final Logger log = Logger.getLogger(TemperatureOutsideServiceImpl.class);

    public TemperatureOutsideServiceImpl() {

        super(DeviceType.MDC_AI_TYPE_SENSOR_TEMP_OUTSIDE,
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
