/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceProtocol;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.model.DBActuator;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBFlat;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.common.model.DBRoom;
import at.ac.ait.hbs.homer.core.common.model.DBSensor;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface DataAccess {
    List<DBFlat> getFlats();

    Map<Integer, DBFlat> getFlatsAsMap();

    Map<Integer, DBRoom> getRoomsAsMap();

    Map<Integer, DBDevice> getDevicesAsMap();

    List<DBDevice> getDevicesByDeviceProtocolAndDeviceCategoryType(DeviceProtocol protocol, DeviceCategoryType categoryType);

    Map<Integer, DBDevice> getDevicesByFlatIdAndDeviceTypeAsMap(Integer flatId, DeviceType type);

    Map<Integer, DBSensor> getSensorsByFlatIdAsMap(Integer flatId);

    Map<Integer, DBActuator> getActuatorsByFlatIdAsMap(Integer flatId);

    /** Stores the device, giving a new one a new id; returns the id, or null on failure. */
    Integer saveDevice(DBDevice device);

    /** The messages of a device since the given time, oldest first. */
    List<DBMessage> getMessagesByDeviceIdSince(Integer deviceId, DateTime since);
}
