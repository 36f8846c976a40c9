/*
 * A mutable, serializable value pairing an actuator, the message type it receives, and a start
 * time with an optional end time. Equality, hash code and string form all come from reflection
 * over the four instance fields. Because the hash changes whenever a setter runs, an item must not
 * be changed while it sits in a hash-based collection.
 */
package at.wellaza.homer.processing.presence.model;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.model.DBActuator;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.joda.time.LocalTime;

/**
 * Value holder pairing an actuator with the message type it gets from its start time on and,
 * optionally, the end time after which it gets the opposite type.
 */
public class ActuatorItem implements Serializable, Cloneable {

    /**
     * Fixed at 1, so serialized forms keep matching while the field layout stays the same.
     */
    private static final long serialVersionUID = 1L;

    private DBActuator device = null;

    private DeviceMessageType deviceMessageType = null;

    private LocalTime startTime = null;

    /**
     * Null means there is no end time, so no switch to the opposite type follows.
     */
    private LocalTime endTime = null;

    public ActuatorItem() {
    }

    /**
     * Goes through the setters, so any checks added to them also apply when an item is
     * constructed.
     */
    public ActuatorItem(final DBActuator device, final DeviceMessageType deviceMessageType, final LocalTime startTime,
            final LocalTime endTime) {
        setDevice(device);
        setDeviceMessageType(deviceMessageType);
        setStartTime(startTime);
        setEndTime(endTime);
    }

    public DBActuator getDevice() {
        return device;
    }

    public void setDevice(final DBActuator device) {
        this.device = device;
    }

    public DeviceMessageType getDeviceMessageType() {
        return deviceMessageType;
    }

    public void setDeviceMessageType(final DeviceMessageType deviceMessageType) {
        this.deviceMessageType = deviceMessageType;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public void setStartTime(final LocalTime startTime) {
        this.startTime = startTime;
    }

    public LocalTime getEndTime() {
        return endTime;
    }

    public void setEndTime(final LocalTime endTime) {
        this.endTime = endTime;
    }

    @Override
    public int hashCode() {
        // Built from the same fields that equals compares, so equal items hash alike.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(final Object other) {
        // Two items are equal only when all four fields match, and the actuators are compared with
        // their own equals.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
