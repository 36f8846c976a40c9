/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.event;

/** Every HOMER topic lies under at/ac/ait/hbs/homer/event/. A sensor's message is a device message. */
public enum EventTopic {
    HOMECONTROL_DEVICE_MESSAGE("homecontrol/device/message"),
    HOMECONTROL_SENSOR_MESSAGE("homecontrol/device/message"),
    HOMECONTROL_DEVICE_STATUS_MESSAGE("homecontrol/device/status/message"),
    HOMECONTROL_DEVICE_REQUEST("homecontrol/device/request"),
    HOMECONTROL_DEVICE_STATUS_REQUEST("homecontrol/device/status/request"),
    HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE("homecontrol/devices/configuration/change"),
    SYSTEM_MESSAGE("system/message");

    public static final String PREFIX = "at/ac/ait/hbs/homer/event/";

    private final String value;

    EventTopic(String value) {
        this.value = PREFIX + value;
    }

    public String getValue() {
        return value;
    }
}
