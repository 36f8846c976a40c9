/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.model;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceProtocol;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;

public class DBDevice extends DBMetaObject {
    private Integer id;
    private Integer flatId;
    private Integer roomId;
    private DeviceType type;
    private DeviceProtocol protocol = DeviceProtocol.UNSPECIFIED;
    private Double locX;
    private Double locY;
    private Double locZ;

    public DBDevice() {
    }

    public DBDevice(DeviceType type) {
        this.type = type;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getFlatId() {
        return flatId;
    }

    public void setFlatId(Integer flatId) {
        this.flatId = flatId;
    }

    public Integer getRoomId() {
        return roomId;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceType getDeviceType() {
        return type;
    }

    public boolean isType(DeviceType deviceType) {
        return type == deviceType;
    }

    public DeviceCategoryType getCategoryType() {
        return type == null ? null : type.getCategoryType();
    }

    public DeviceProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(DeviceProtocol protocol) {
        this.protocol = protocol;
    }

    public Double getLocX() {
        return locX;
    }

    public Double getLocY() {
        return locY;
    }

    public Double getLocZ() {
        return locZ;
    }
}
