/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.device;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceValueType;

public class DeviceValue {
    private final Object value;
    private final DeviceValueType type;

    public DeviceValue(Object value, DeviceValueType type) {
        this.value = value;
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public DeviceValueType getType() {
        return type;
    }
}
