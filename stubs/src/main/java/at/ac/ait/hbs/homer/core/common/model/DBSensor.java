/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.model;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;

/** A device of the sensor category; its sensor id is its device id. */
public class DBSensor extends DBDevice {
    public DBSensor() {
    }

    public DBSensor(DeviceType type) {
        super(type);
    }

    public Integer getSensorId() {
        return getId();
    }
}
