/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.model;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;

/** A device of the actuator category; its actuator id is its device id. */
public class DBActuator extends DBDevice {
    public DBActuator() {
    }

    public DBActuator(DeviceType type) {
        super(type);
    }

    public Integer getActuatorId() {
        return getId();
    }
}
