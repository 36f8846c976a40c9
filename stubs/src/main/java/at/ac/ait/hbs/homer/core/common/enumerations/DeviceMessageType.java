/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.enumerations;

import java.util.ArrayList;
import java.util.List;

public enum DeviceMessageType {
    MDC_AI_FLAG_SENSOR_BUTTON_PRESSED(1, "Button pressed", DeviceType.MDC_AI_TYPE_SENSOR_BUTTON, DeviceType.MDC_AI_TYPE_SENSOR_TOGGLE_BUTTON),
    MDC_AI_FLAG_SENSOR_CONTACTCLOSURE_CLOSED(2, "Contact closed", DeviceType.MDC_AI_TYPE_SENSOR_CONTACTCLOSURE),
    MDC_AI_FLAG_SENSOR_USAGE_STARTED(3, "Usage started", DeviceType.MDC_AI_TYPE_SENSOR_USAGE),
    MDC_AI_FLAG_SENSOR_SWITCH_ON(4, "Switch on", DeviceType.MDC_AI_TYPE_SENSOR_SWITCH, DeviceType.MDC_AI_TYPE_ACTUATOR_SWITCH),
    MDC_AI_FLAG_SENSOR_SWITCH_OFF(5, "Switch off", DeviceType.MDC_AI_TYPE_SENSOR_SWITCH, DeviceType.MDC_AI_TYPE_ACTUATOR_SWITCH),
    MDC_AI_FLAG_SENSOR_TEMPERATURE_READING(6, "Temperature reading", DeviceType.MDC_AI_TYPE_SENSOR_TEMP, DeviceType.MDC_AI_TYPE_SENSOR_TEMP_OUTSIDE),
    MDC_AI_FLAG_SENSOR_HUMIDITY_READING(7, "Humidity reading", DeviceType.MDC_AI_TYPE_SENSOR_HUMIDITY),
    MDC_AI_FLAG_SENSOR_WEATHER_RAIN_READING(8, "Rain reading", DeviceType.MDC_AI_TYPE_SENSOR_WEATHER_RAIN);

    private final int id;
    private final String title;
    private final DeviceType[] deviceTypes;

    DeviceMessageType(int id, String title, DeviceType... deviceTypes) {
        this.id = id;
        this.title = title;
        this.deviceTypes = deviceTypes;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The message types (flags) a device of the given type sends or accepts. */
    public static List<DeviceMessageType> getFlagsForDeviceType(DeviceType deviceType) {
        List<DeviceMessageType> result = new ArrayList<DeviceMessageType>();
        for (DeviceMessageType type : values()) {
            for (DeviceType t : type.deviceTypes) {
                if (t == deviceType) {
                    result.add(type);
                }
            }
        }
        return result;
    }
}
