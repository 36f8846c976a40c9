/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.enumerations;

import static at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType.MDC_AI_TYPE_ACTUATOR;
import static at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType.MDC_AI_TYPE_SENSOR;

public enum DeviceType {
    MDC_AI_TYPE_SENSOR_BUTTON(1, "Button", MDC_AI_TYPE_SENSOR),
    MDC_AI_TYPE_SENSOR_TOGGLE_BUTTON(2, "Toggle button", MDC_AI_TYPE_SENSOR),
    MDC_AI_TYPE_SENSOR_CONTACTCLOSURE(3, "Contact closure", MDC_AI_TYPE_SENSOR),
    MDC_AI_TYPE_SENSOR_SWITCH(4, "Switch sensor", MDC_AI_TYPE_SENSOR),
    MDC_AI_TYPE_SENSOR_USAGE(5, "Usage", MDC_AI_TYPE_SENSOR),
    MDC_AI_TYPE_SENSOR_TEMP(6, "Temperature", MDC_AI_TYPE_SENSOR),
    MDC_AI_TYPE_SENSOR_TEMP_OUTSIDE(7, "Outside temperature", MDC_AI_TYPE_SENSOR),
    MDC_AI_TYPE_SENSOR_HUMIDITY(8, "Humidity", MDC_AI_TYPE_SENSOR),
    MDC_AI_TYPE_SENSOR_WEATHER_RAIN(9, "Rain", MDC_AI_TYPE_SENSOR),
    MDC_AI_TYPE_ACTUATOR_SWITCH(101, "Switch", MDC_AI_TYPE_ACTUATOR);

    private final int value;
    private final String title;
    private final DeviceCategoryType categoryType;

    DeviceType(int value, String title, DeviceCategoryType categoryType) {
        this.value = value;
        this.title = title;
        this.categoryType = categoryType;
    }

    public int getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public DeviceCategoryType getCategoryType() {
        return categoryType;
    }
}
