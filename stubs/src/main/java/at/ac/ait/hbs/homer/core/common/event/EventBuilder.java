/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.event;

import at.ac.ait.hbs.homer.core.common.enumerations.BatteryStatus;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.model.DBActuator;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

public final class EventBuilder {
    private EventBuilder() {
    }

    public static Event createDeviceMessageEvent(DBMessage message) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(EventProperties.MESSAGE.name(), message);
        return new Event(EventTopic.HOMECONTROL_DEVICE_MESSAGE.getValue(), properties);
    }

    public static Event createDevicesConfigurationChangeMessageEvent() {
        return new Event(EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE.getValue(), new HashMap<String, Object>());
    }

    /** The status of a device (the message type it is in now). */
    public static Event createDeviceStatusUpdateEvent(DBDevice device, DeviceMessageType type) {
        DBMessage message = new DBMessage();
        message.setDeviceId(device.getId());
        message.setMessageType(type);
        message.setTimestamp(System.currentTimeMillis());
        message.setBatteryStatus(BatteryStatus.NO_CONDITION_DETECTED);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(EventProperties.MESSAGE.name(), message);
        properties.put(EventProperties.DEVICE.name(), device);
        return new Event(EventTopic.HOMECONTROL_DEVICE_STATUS_MESSAGE.getValue(), properties);
    }

    /** A request to an actuator to go into the given message type. */
    public static Event createActuatorRequestEvent(DBActuator actuator, DeviceMessageType type) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(EventProperties.DEVICE.name(), actuator);
        properties.put(EventProperties.DEVICE_MESSAGE_TYPE.name(), type);
        return new Event(EventTopic.HOMECONTROL_DEVICE_REQUEST.getValue(), properties);
    }
}
