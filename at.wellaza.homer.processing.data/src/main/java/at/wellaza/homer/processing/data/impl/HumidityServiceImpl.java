/*
 * Humidity data service: the constructor hands the base service the humidity sensor device type
 * and the humidity reading message type, and the two lifecycle hooks do nothing but log.
 */
package at.wellaza.homer.processing.data.impl;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.wellaza.homer.processing.data.HumidityService;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link HumidityService}.
 * 
 */
public class HumidityServiceImpl extends BasicServiceImpl implements HumidityService {

    private static final Logger log = Logger.getLogger(HumidityServiceImpl.class);

    public HumidityServiceImpl() {
        // The device type and message type given to the base constructor are the only
        // humidity-specific setup in this class.
        super(DeviceType.MDC_AI_TYPE_SENSOR_HUMIDITY,
              DeviceMessageType.MDC_AI_FLAG_SENSOR_HUMIDITY_READING);
    }

    @Override
    public void init () {
        // The runtime class name is logged, so a subclass shows under its own name.
        log.info("Initialize " + this.getClass().getSimpleName() + "...");
    }

    @Override
    public void destroy () {
        log.info("Destroy " + this.getClass().getSimpleName() + "...");
    }

}
