/* Stand-in for the HOMER core's data access: flats, rooms and devices from a JSON data file, messages in memory. */
package at.ac.ait.hbs.homer.core.stub;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.enumerations.BatteryStatus;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceProtocol;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.event.util.EventUtil;
import at.ac.ait.hbs.homer.core.common.model.DBActuator;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBFlat;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.common.model.DBRoom;
import at.ac.ait.hbs.homer.core.common.model.DBSensor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class InMemoryDataAccess implements DataAccess, EventHandler, ManagedService {
    private static final Logger log = Logger.getLogger(InMemoryDataAccess.class);

    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final Map<Integer, DBFlat> flats = new LinkedHashMap<Integer, DBFlat>();
    private final Map<Integer, DBRoom> rooms = new LinkedHashMap<Integer, DBRoom>();
    private final Map<Integer, DBDevice> devices = new LinkedHashMap<Integer, DBDevice>();
    private final List<DBMessage> messages = new ArrayList<DBMessage>();

    /** A message of the data file, dated a number of minutes before loading. */
    private static class FileMessage {
        Integer deviceId;
        DeviceMessageType messageType;
        long minutesAgo;
        Double data1;
        Double data2;
    }

    private static class DataFile {
        List<DBFlat> flats = new ArrayList<DBFlat>();
        List<DBRoom> rooms = new ArrayList<DBRoom>();
        List<JsonObject> devices = new ArrayList<JsonObject>();
        List<FileMessage> messages = new ArrayList<FileMessage>();
    }

    @Override
    public void updated(Dictionary<String, ?> properties) {
        if (properties != null && properties.get("file") != null) {
            load(new File(properties.get("file").toString().trim()));
        }
    }

    /** Replaces everything held with the content of the data file. */
    public synchronized void load(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            DataFile data = gson.fromJson(reader, DataFile.class);
            flats.clear();
            rooms.clear();
            devices.clear();
            messages.clear();
            for (DBFlat flat : data.flats) {
                flats.put(flat.getId(), flat);
            }
            for (DBRoom room : data.rooms) {
                rooms.put(room.getId(), room);
            }
            for (JsonObject device : data.devices) {
                DeviceType type = DeviceType.valueOf(device.get("type").getAsString());
                Class<? extends DBDevice> cls = type.getCategoryType() == DeviceCategoryType.MDC_AI_TYPE_ACTUATOR ? DBActuator.class : DBSensor.class;
                DBDevice d = gson.fromJson((JsonElement) device, cls);
                devices.put(d.getId(), d);
            }
            for (FileMessage m : data.messages) {
                DBMessage message = new DBMessage(m.deviceId, DateTime.now().minusMinutes((int) m.minutesAgo), m.messageType, BatteryStatus.NO_CONDITION_DETECTED);
                if (m.data1 != null) {
                    message.setData1(m.data1);
                }
                if (m.data2 != null) {
                    message.setData2(m.data2);
                }
                messages.add(message);
            }
            log.info("Loaded " + flats.size() + " flats, " + rooms.size() + " rooms, " + devices.size() + " devices, " + messages.size() + " messages from " + file);
        } catch (Exception ex) {
            log.error("Unable to load data file " + file, ex);
        }
    }

    @Override
    public void handleEvent(Event event) {
        if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICE_MESSAGE) && EventUtil.isEventComplete(event)) {
            DBMessage message = (DBMessage) event.getProperty(EventProperties.MESSAGE.name());
            synchronized (this) {
                messages.add(message);
            }
            log.debug("Stored " + message);
        }
    }

    @Override
    public synchronized List<DBFlat> getFlats() {
        return new ArrayList<DBFlat>(flats.values());
    }

    @Override
    public synchronized Map<Integer, DBFlat> getFlatsAsMap() {
        return new LinkedHashMap<Integer, DBFlat>(flats);
    }

    @Override
    public synchronized Map<Integer, DBRoom> getRoomsAsMap() {
        return new LinkedHashMap<Integer, DBRoom>(rooms);
    }

    @Override
    public synchronized Map<Integer, DBDevice> getDevicesAsMap() {
        return new LinkedHashMap<Integer, DBDevice>(devices);
    }

    @Override
    public synchronized List<DBDevice> getDevicesByDeviceProtocolAndDeviceCategoryType(DeviceProtocol protocol, DeviceCategoryType categoryType) {
        List<DBDevice> result = new ArrayList<DBDevice>();
        for (DBDevice device : devices.values()) {
            if (device.getProtocol() == protocol && device.getCategoryType() == categoryType) {
                result.add(device);
            }
        }
        return result;
    }

    @Override
    public synchronized Map<Integer, DBDevice> getDevicesByFlatIdAndDeviceTypeAsMap(Integer flatId, DeviceType type) {
        Map<Integer, DBDevice> result = new LinkedHashMap<Integer, DBDevice>();
        for (DBDevice device : devices.values()) {
            if (device.isType(type) && flatId != null && flatId.equals(device.getFlatId())) {
                result.put(device.getId(), device);
            }
        }
        return result;
    }

    @Override
    public Map<Integer, DBSensor> getSensorsByFlatIdAsMap(Integer flatId) {
        return byFlat(flatId, DBSensor.class);
    }

    @Override
    public Map<Integer, DBActuator> getActuatorsByFlatIdAsMap(Integer flatId) {
        return byFlat(flatId, DBActuator.class);
    }

    private synchronized <T extends DBDevice> Map<Integer, T> byFlat(Integer flatId, Class<T> cls) {
        Map<Integer, T> result = new LinkedHashMap<Integer, T>();
        for (DBDevice device : devices.values()) {
            if (cls.isInstance(device) && flatId != null && flatId.equals(device.getFlatId())) {
                result.put(device.getId(), cls.cast(device));
            }
        }
        return result;
    }

    @Override
    public synchronized Integer saveDevice(DBDevice device) {
        if (device == null || device.getType() == null) {
            return null;
        }
        if (device.getId() == null) {
            int id = 1;
            for (Integer existing : devices.keySet()) {
                id = Math.max(id, existing + 1);
            }
            DBDevice stored = device.getCategoryType() == DeviceCategoryType.MDC_AI_TYPE_ACTUATOR ? new DBActuator(device.getType()) : new DBSensor(device.getType());
            stored.setProtocol(device.getProtocol());
            stored.setFlatId(device.getFlatId());
            stored.getMetaValues().putAll(device.getMetaValues());
            stored.setId(id);
            device.setId(id);
            device = stored;
        }
        devices.put(device.getId(), device);
        return device.getId();
    }

    @Override
    public synchronized List<DBMessage> getMessagesByDeviceIdSince(Integer deviceId, DateTime since) {
        List<DBMessage> result = new ArrayList<DBMessage>();
        for (DBMessage message : messages) {
            if (message.getDeviceId() != null && message.getDeviceId().equals(deviceId) && message.getTimestamp() != null
                    && !message.getTimestamp().isBefore(since)) {
                result.add(message);
            }
        }
        result.sort((a, b) -> a.getTimestamp().compareTo(b.getTimestamp()));
        return result;
    }
}
