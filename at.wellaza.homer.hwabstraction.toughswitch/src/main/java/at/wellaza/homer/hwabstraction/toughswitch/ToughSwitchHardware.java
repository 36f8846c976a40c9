/*
 * Bridges a network PoE switch to the home-control event system: actuator request events become
 * per-port PoE settings, and port states are reported back as events. init reads the
 * configuration, connects, derives a numeric hardware id from the last six hex digits of the
 * switch MAC, and gives each port an id equal to the switch id times ten plus the port number. It
 * then loads the matching actuators into a cache and publishes their current state. handleEvent
 * serves requests against those ids and reloads the cache when a configuration-change event
 * arrives. The three services must be injected before init, and updated only refreshes the
 * per-port defaults used when a port is switched on.
 */
package at.wellaza.homer.hwabstraction.toughswitch;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.enumerations.BatteryStatus;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceProtocol;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.enumerations.MetaKey;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.event.util.EventUtil;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.wellaza.homer.hwabstraction.toughswitch.util.Util;
import at.wellaza.util.toughswitch.PortPOEStatus;
import at.wellaza.util.toughswitch.ToughSwitch;
import at.wellaza.util.toughswitch.ToughSwitchBuilder;
import at.wellaza.util.toughswitch.ToughSwitchException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

public class ToughSwitchHardware implements ManagedService, EventHandler {

    private static final Logger log = Logger.getLogger(ToughSwitchHardware.class);

    /**
     * Null until init builds it, null again after destroy, and also null if the builder returns
     * null.
     */
    private ToughSwitch toughSwitch;
    private String toughSwitchMAC;
    /**
     * Stays null when init stops early, which also leaves the port-id map, and so the cache,
     * empty.
     */
    private Long toughSwitchId;
    /**
     * Actuators that target this switch or one of its ports; rebuilt by updateDeviceCache and
     * walked by updateDeviceStatus.
     */
    private final List<DBDevice> deviceCache = new ArrayList<DBDevice>();
    /**
     * Maps each port's hardware id (switch id times ten plus port) to its port number from 1 to 8.
     */
    private final Map<Long, Integer> toughSwitchPortIds = new HashMap<Long, Integer>();
    /**
     * PoE status applied when a port is switched on; a port without an entry is left untouched on
     * an on request.
     */
    private final Map<Integer, PortPOEStatus> toughSwitchPortDefaults = new HashMap<Integer, PortPOEStatus>();

    private ConfigurationAdmin configurationAdmin;
    private DataAccess dataAccess;
    private EventAdmin eventAdmin;

    public ToughSwitchHardware() {
        log.info("Initializing " + getClass().getSimpleName());
    }

    /**
     * Must run after the services are injected, since it reads the configuration and the cache
     * query uses data access.
     */
    public void init() {
        log.info("Starting " + getClass().getSimpleName());

        Map<String, String> props = Util.toMap(getConfiguration());

        // Port defaults
        updatePortDefaults(props);

        String ipHost = Util.getPropertyValue(props, Constants.KEY_IP_HOST);
        String ipPort = Util.getPropertyValue(props, Constants.KEY_IP_PORT);
        String username = Util.getPropertyValue(props, Constants.KEY_USERNAME);
        String password = Util.getPropertyValue(props, Constants.KEY_PASSWORD);
        // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
        // so a missing or bad port keeps the builder default.
        int ipPortInt = ToughSwitchBuilder.DEFAULT_PORT;
        try {
            ipPortInt = Integer.parseInt(ipPort);
        } catch (NumberFormatException e) {
            // keep default
        }

        this.toughSwitch = new ToughSwitchBuilder(ipHost, ipPortInt)
                .setUsername(username)
                .setPassword(password)
                .build();

        // Returning here skips the cache load, and the ids stay null or empty, so later
        // configuration-change reloads also find no devices.
        try {
            if ((this.toughSwitch == null) || (!this.toughSwitch.connect())) {
                log.error("Error while initializing connection to ToughSwitch");
                return;
            }
        } catch (ToughSwitchException ex) {
            log.error("Error while initializing connection to ToughSwitch", ex);
            return;
        }

        // A ToughSwitchException in this block is only logged, and init still goes on to load the
        // cache and publish status with whatever ids were set.
        try {
            this.toughSwitchMAC = this.toughSwitch.getMAC();

            if (this.toughSwitchMAC == null) {
                log.error("Error while reading MAC address from ToughSwitch");
                return;
            }
            log.info("Connected to ToughSwitch device '" + this.toughSwitchMAC + "' (" + ipHost + ":" + ipPort + ")");

            // Null when the MAC fails validation or parsing; init then stops, as getPortId needs it.
            this.toughSwitchId = getDeviceId(this.toughSwitchMAC);
            if (this.toughSwitchId == null) {
                log.error("Invalid MAC address '" + this.toughSwitchMAC + "' read from ToughSwitch");
                return;
            }
            log.info("HardwareID for device is '" + this.toughSwitchId + "'");

            // Port IDs
            this.toughSwitchPortIds.put(getPortId(this.toughSwitchId, 1), 1);
            // Each port id is the switch id times ten plus the port, e.g. switch id 11259375 and
            // port 3 give 112593753, so the last digit names the port.
            this.toughSwitchPortIds.put(getPortId(this.toughSwitchId, 2), 2);
            this.toughSwitchPortIds.put(getPortId(this.toughSwitchId, 3), 3);
            this.toughSwitchPortIds.put(getPortId(this.toughSwitchId, 4), 4);
            this.toughSwitchPortIds.put(getPortId(this.toughSwitchId, 5), 5);
            this.toughSwitchPortIds.put(getPortId(this.toughSwitchId, 6), 6);
            this.toughSwitchPortIds.put(getPortId(this.toughSwitchId, 7), 7);
            this.toughSwitchPortIds.put(getPortId(this.toughSwitchId, 8), 8);

            // Copied into a TreeMap only to log in ascending id order, which matches port order
            // because the ids differ only in their last digit.
            for (Long port : new TreeMap<Long, Integer>(this.toughSwitchPortIds).keySet()) {
                log.info("HardwareID for Port " + this.toughSwitchPortIds.get(port) + " is '" + port + "'");
            }
        } catch (ToughSwitchException ex) {
            log.error("Error while reading MAC address", ex);
        }

        log.debug("Loading device cache");
        // The cache must be filled first, because updateDeviceStatus only visits cached devices.
        this.updateDeviceCache();

        log.debug("Updating device status");
        this.updateDeviceStatus();
    }

    /**
     * Only the connection is dropped; the ids, port map and cache keep their values until the next
     * init.
     */
    public void destroy() {
        log.info("Stopping " + getClass().getSimpleName());
        if (this.toughSwitch != null) {
            this.toughSwitch.disconnect();
        }
        this.toughSwitch = null;
    }

    /**
     * Returns null when Config Admin throws an IOException; the returned properties can also be
     * null when no configuration exists yet for the PID.
     */
    private Dictionary<String, ?> getConfiguration() {
        Dictionary<String, ?> result = null;

        try {
            result = this.configurationAdmin.getConfiguration(Constants.CONFIG_PID, "?").getProperties();
        } catch (IOException ex) {
            log.error("Error loading configuration", ex);
        }

        return result;
    }

    /**
     * Serves device requests for actuators of this switch and, on configuration changes, rebuilds
     * the cache and republishes status. Any Throwable is caught and logged, so a bad event does
     * not propagate to the event dispatcher.
     */
    public void handleEvent(Event event) {
        try {
            if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICE_REQUEST)) {
                DBDevice device = (DBDevice) event.getProperty(EventProperties.DEVICE.name());
                DeviceMessageType deviceMessageType = (DeviceMessageType) event.getProperty(EventProperties.DEVICE_MESSAGE_TYPE.name());

                if (!device.getType().getCategoryType().equals(DeviceCategoryType.MDC_AI_TYPE_ACTUATOR)) {
                    // device category not supported, exit
                    return;
                }

                log.debug("Actuator request: " + device);

                // check device protocol
                if (!DeviceProtocol.UNSPECIFIED.equals(device.getProtocol())) {
                    log.debug("Device protocol '" + device.getProtocol() + "' not supported!");
                    return;
                }

                // check if device has required meta values
                if (!device.hasMetaValue(MetaKey.DEVICE_HARDWAREID)) {
                    log.debug("Actuator with id " + device.getId() + " has no hardware id!");
                    return;
                }

                // Switch actuator
                if (DeviceType.MDC_AI_TYPE_ACTUATOR_SWITCH.equals(device.getType())) {
                    // check if it is on or off
                    final boolean on = DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON.equals(deviceMessageType);
                    // is it the ToughSwitch?
                    if (device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID).equals(this.toughSwitchId)) {
                        // check if there is a port specified
                        if (device.hasMetaValue(MetaKey.DEVICE_HARDWAREID2)
                                && (this.toughSwitch.isPortValid(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID2).intValue()))) {
                            // switch specific port
                            int port = device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID2).intValue();
                            if (on) {
                                log.debug("Switch port " + port + " on");
                                // With no configured default for the port, nothing is sent to the
                                // switch, but the device message below is still posted.
                                PortPOEStatus status = this.toughSwitchPortDefaults.get(port);
                                if (status != null) {
                                    this.toughSwitch.setPortPOE(port, status);
                                }
                            } else {
                                // otherwise handle it as off
                                log.debug("Switch port " + port + " off");
                                this.toughSwitch.setPortPOE(port, PortPOEStatus.OFF);
                            }
                        } else {
                            // switch all
                            if (on) {
                                // switch all on
                                log.debug("Switch all ports on");
                                // Ports without a default are skipped; the off branch instead uses
                                // one call that covers every port.
                                for (int port = 1; port <= 8; port++) {
                                    PortPOEStatus status = this.toughSwitchPortDefaults.get(port);
                                    if (status != null) {
                                        this.toughSwitch.setPortPOE(port, status);
                                    }
                                }
                            } else {
                                // otherwise switch all off
                                log.debug("Switch all ports off");
                                this.toughSwitch.setPortsPOE(PortPOEStatus.OFF);
                            }
                        }
                        // Posted without checking the outcome of the switch calls; an exception
                        // thrown by one of those calls skips it through the outer catch.
                        sendDeviceMessage(device, deviceMessageType);
                    } else {
                        // Otherwise the hardware id must be one of the port ids built in init; an
                        // unknown id is ignored and no message is posted.
                        if (this.toughSwitchPortIds.containsKey(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID))) {
                            Integer port = this.toughSwitchPortIds.get(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID));
                            if (on) {
                                log.debug("Switch port " + port + " on");
                                PortPOEStatus status = this.toughSwitchPortDefaults.get(port);
                                if (status != null) {
                                    this.toughSwitch.setPortPOE(port, status);
                                }
                            } else {
                                log.debug("Switch port " + port + " off");
                                this.toughSwitch.setPortPOE(port, PortPOEStatus.OFF);
                            }
                            sendDeviceMessage(device, deviceMessageType);
                        }
                    }
                } else {
                    log.debug("Device type '" + device.getType().name() + "' not supported!");
                }
            } else if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE)) {
                log.debug("Reloading device cache");
                this.updateDeviceCache();
                this.updateDeviceStatus();
            }
        } catch (Throwable ex) {
            log.error("Error while processing incoming event", ex);
        }
    }

    /**
     * Posts a device message that carries no data values.
     */
    private void sendDeviceMessage(DBDevice device, DeviceMessageType deviceMessageType) {
        this.sendDeviceMessage(device, deviceMessageType, null, null);
    }

    /**
     * Stamps the message with the current time and no battery condition, and leaves null data
     * values unset. postEvent delivers asynchronously, so listeners may run after this method
     * returns.
     */
    private void sendDeviceMessage(DBDevice device, DeviceMessageType deviceMessageType, Double data1, Double data2) {
        log.debug("Sending device message");

        DBMessage message = new DBMessage();
        message.setDeviceId(device.getId());
        message.setMessageType(deviceMessageType);
        message.setTimestamp(System.currentTimeMillis());
        message.setBatteryStatus(BatteryStatus.NO_CONDITION_DETECTED);
        if (data1 != null) {
            message.setData1(data1);
        }
        if (data2 != null) {
            message.setData2(data2);
        }

        Event event = EventBuilder.createDeviceMessageEvent(message);
        this.eventAdmin.postEvent(event);
    }

    /**
     * Reports a device's current port state, as opposed to the result of a request.
     */
    private void sendDeviceStatusUpdateMessage(DBDevice device, DeviceMessageType deviceMessageType) {
        log.debug("Sending device status update message");

        Event event = EventBuilder.createDeviceStatusUpdateEvent(device, deviceMessageType);
        this.eventAdmin.postEvent(event);
    }

    /**
     * Strips the separators and parses the last six hex digits, e.g. 00:11:22:AB:CD:EF gives
     * ABCDEF, which is 11259375; an address that fails validation gives null.
     */
    private Long getDeviceId(String deviceMAC) {
        if (Util.isValidMacAddress(deviceMAC)) {
            String tempDeviceMAC = deviceMAC.replaceAll("[^a-fA-F0-9]", "");
            String hexID = tempDeviceMAC.substring(tempDeviceMAC.length() - 6);
            try {
                return Long.parseLong(hexID, 16);
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null for a port the switch reports as invalid.
     */
    private Long getPortId(Long deviceId, Integer port) {
        if (this.toughSwitch.isPortValid(port)) {
            // device id followed by the port number as last digit
            return deviceId * 10L + port;
        } else {
            return null;
        }
    }

    /**
     * Keeps only unspecified-protocol actuators whose hardware id is the switch or one of its
     * ports; without a switch id the cache stays empty.
     */
    private void updateDeviceCache() {
        // Clearing first means devices that no longer match drop out on each reload.
        this.deviceCache.clear();
        // get all actuators where protocol is unspecified
        for (DBDevice device : this.dataAccess.getDevicesByDeviceProtocolAndDeviceCategoryType(DeviceProtocol.UNSPECIFIED, DeviceCategoryType.MDC_AI_TYPE_ACTUATOR)) {
            // check if device has required meta values
            if (!device.hasMetaValue(MetaKey.DEVICE_HARDWAREID)) {
                log.debug("Actuator with id " + device.getId() + " has no hardware id!");
                continue;
            }
            // Check if this switch or port
            if (((this.toughSwitchId != null) && this.toughSwitchId.equals(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID)))
                    || this.toughSwitchPortIds.containsKey(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID))) {
                // add this device to cache
                this.deviceCache.add(device);
            }
        }

        log.debug("Devices in cache: " + this.deviceCache.size());
    }

    /**
     * Reads the PoE state of each cached actuator's port and publishes it; a read failure on one
     * port is logged and the loop moves on to the next device.
     */
    private void updateDeviceStatus() {
        for (DBDevice device : this.deviceCache) {
            if (!device.hasMetaValue(MetaKey.DEVICE_HARDWAREID)) {
                continue;
            }

            // determine port
            Integer port = null;
            // A port actuator maps straight to its port; a switch-level actuator needs a second
            // hardware id naming the port, otherwise it is skipped.
            if (this.toughSwitchPortIds.containsKey(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID))) {
                port = this.toughSwitchPortIds.get(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID));
            } else if (this.toughSwitchId.equals(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID))
                    && device.hasMetaValue(MetaKey.DEVICE_HARDWAREID2)) {
                port = device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID2).intValue();
            }
            // Also skips switch-level devices whose second id lies outside the switch's valid port
            // range.
            if ((port == null) || (!this.toughSwitch.isPortValid(port))) {
                continue;
            }

            try {
                PortPOEStatus portPOEStatus = this.toughSwitch.getPortPOE(port);
                if (portPOEStatus != null) {
                    // Only switch-type actuators are reported: OFF maps to off, ON_24V and ON_48V
                    // map to on, and any other status sends nothing.
                    if (device.isType(DeviceType.MDC_AI_TYPE_ACTUATOR_SWITCH)) {
                        switch (portPOEStatus) {
                            case OFF:
                                sendDeviceStatusUpdateMessage(device, DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF);
                                break;
                            case ON_24V:
                            case ON_48V:
                                sendDeviceStatusUpdateMessage(device, DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (ToughSwitchException ex) {
                log.error("Error while reading port status", ex);
            }
        }
    }

    /**
     * Converts the Config Admin dictionary to the map form read below.
     */
    private void updatePortDefaults(Dictionary<String, ?> properties) {
        this.updatePortDefaults(Util.toMap(properties));
    }

    /**
     * Reads port.1 to port.8. Absent or unrecognised values leave existing entries as they are,
     * because nothing is removed, so a deleted key keeps its previous default.
     */
    private void updatePortDefaults(Map<String, String> properties) {
        for (int port = 1; port <= 8; port++) {
            String defaultValue = Util.getPropertyValue(properties, Constants.KEY_PORT_PREFIX + port);
            if (defaultValue != null) {
                PortPOEStatus portStatus = PortPOEStatus.getPortStatus(defaultValue);
                if (portStatus != null) {
                    this.toughSwitchPortDefaults.put(port, portStatus);
                }
            }
        }
    }

    /**
     * OSGi setter injection.
     *
     * @param configurationAdmin The configuration admin OSGi service.
     */
    public final void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    /**
     * OSGi setter injection.
     *
     * @param dataAccess The data access service.
     */
    public final void setDataAccess(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }

    /**
     * OSGi setter injection.
     *
     * @param eventAdmin The event admin service.
     */
    public final void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Config Admin passes null when no configuration exists, and that changes nothing. Only the
     * port defaults are refreshed here; host, port and credentials take effect at the next init.
     */
    public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
        if (properties != null) {
            this.updatePortDefaults(properties);
        }
    }
}
