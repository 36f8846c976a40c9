/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.event.util;

import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;

import org.osgi.service.event.Event;

public final class EventUtil {
    private EventUtil() {
    }

    public static boolean isEventOfType(Event event, EventTopic topic) {
        return event != null && topic.getValue().equals(event.getTopic());
    }

    /** True when the event is a HOMER event carrying the properties its topic needs. */
    public static boolean isEventComplete(Event event) {
        if (event == null) {
            return false;
        }
        for (EventTopic topic : EventTopic.values()) {
            if (isEventOfType(event, topic)) {
                switch (topic) {
                case HOMECONTROL_DEVICE_MESSAGE:
                case HOMECONTROL_SENSOR_MESSAGE:
                case HOMECONTROL_DEVICE_STATUS_MESSAGE:
                    return has(event, EventProperties.MESSAGE);
                case HOMECONTROL_DEVICE_REQUEST:
                    return has(event, EventProperties.DEVICE) && has(event, EventProperties.DEVICE_MESSAGE_TYPE);
                case HOMECONTROL_DEVICE_STATUS_REQUEST:
                    return has(event, EventProperties.DEVICE);
                default:
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean has(Event event, EventProperties property) {
        return event.getProperty(property.name()) != null;
    }
}
