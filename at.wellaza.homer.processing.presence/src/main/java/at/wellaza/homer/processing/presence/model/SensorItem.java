/*
 * Pairs a sensor with a device message type and an on flag as a mutable, serializable bean.
 * Equality, hash code and string form are all computed by reflection over these three fields. Two
 * items are therefore equal only when device, message type and flag all match, and changing any
 * field through a setter also changes the hash code.
 */
package at.wellaza.homer.processing.presence.model;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.model.DBSensor;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class SensorItem implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private DBSensor device = null;
    private DeviceMessageType deviceMessageType = null;
    private boolean on = false;

    public SensorItem() {
    }

    public SensorItem(final DBSensor device, final DeviceMessageType deviceMessageType) {
        setDevice(device);
        setDeviceMessageType(deviceMessageType);
    }

    /**
     * Delegates to the two-argument constructor and then sets the flag, so the same setters run as
     * when fields are set one by one.
     */
    public SensorItem(
            final DBSensor device,
            final DeviceMessageType deviceMessageType,
            final boolean on) {
        this(device, deviceMessageType);
        setOn(on);
    }

    public DBSensor getDevice() {
        return device;
    }

    public void setDevice(final DBSensor device) {
        this.device = device;
    }

    public DeviceMessageType getDeviceMessageType() {
        return deviceMessageType;
    }

    public void setDeviceMessageType(final DeviceMessageType deviceMessageType) {
        this.deviceMessageType = deviceMessageType;
    }

    public boolean getOn() {
        return on;
    }

    public void setOn(final boolean on) {
        this.on = on;
    }

    @Override
    public int hashCode() {
        // Because the hash follows every field, an item must not be changed while it is a key in a
        // hash-based map or set, or it can no longer be found there.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(final Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
