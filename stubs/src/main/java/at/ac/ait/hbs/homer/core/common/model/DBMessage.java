/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.model;

import at.ac.ait.hbs.homer.core.common.enumerations.BatteryStatus;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;

import org.joda.time.DateTime;

public class DBMessage {
    private Integer deviceId;
    private DateTime timestamp;
    private DeviceMessageType messageType;
    private BatteryStatus batteryStatus;
    private Double data1;
    private Double data2;

    public DBMessage() {
    }

    public DBMessage(Integer deviceId, DateTime timestamp, DeviceMessageType messageType, BatteryStatus batteryStatus) {
        this.deviceId = deviceId;
        this.timestamp = timestamp;
        this.messageType = messageType;
        this.batteryStatus = batteryStatus;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long millis) {
        this.timestamp = new DateTime(millis);
    }

    public DeviceMessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(DeviceMessageType messageType) {
        this.messageType = messageType;
    }

    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public Double getData1() {
        return data1;
    }

    public void setData1(double data1) {
        this.data1 = data1;
    }

    public Double getData2() {
        return data2;
    }

    public void setData2(double data2) {
        this.data2 = data2;
    }

    @Override
    public String toString() {
        return "DBMessage[device=" + deviceId + ", type=" + messageType + ", time=" + timestamp + ", data1=" + data1 + ", data2=" + data2 + "]";
    }
}
