/*
 * Drives the PoE outputs of a network switch from home-control actuator events. init connects with
 * the configured host, port and credentials, derives numeric hardware ids for the switch and its
 * eight ports, fills the device cache and publishes each cached actuator's current port state. The
 * four setters must inject their services before init runs. Later, actuator requests turn into
 * per-port PoE commands, each confirmed by an actuator message event. Configuration updates
 * refresh the per-port "on" defaults, and flat id changes reload the cache.
 */
package at.wellaza.homer.hwabstraction.toughswitch;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationService;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValue;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValueChangeListener;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValueKey;
import at.ac.ait.hbs.homer.core.common.device.DeviceValue;
import at.ac.ait.hbs.homer.core.common.enumerations.BatteryStatus;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceProtocol;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.event.util.EventUtil;
import at.ac.ait.hbs.homer.core.common.exception.ConfigurationValueTypeMismatchException;
import at.ac.ait.hbs.homer.core.common.exception.DeviceMessageTypeNotUniqueException;
import at.ac.ait.hbs.homer.core.common.model.DBActuator;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.common.scenario.helper.Device;
import at.ac.ait.hbs.homer.core.common.scenario.helper.DeviceBuilder;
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
import java.util.UUID;

import org.apache.log4j.Logger;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

public class ToughSwitchHardware implements ManagedService, EventHandler, ConfigurationValueChangeListener {
	private static final Logger log = Logger.getLogger(ToughSwitchHardware.class);
	/**
	 * Built in init and set to null by destroy.
	 */
	private ToughSwitch toughSwitch;
	
	private String toughSwitchMAC;
	/**
	 * Derived from the MAC in init. It stays null when the MAC cannot be used, and then no port
	 * ids are registered.
	 */
	private Long toughSwitchId;
	
	/**
	 * Holds only the flat's actuators whose hardware id is the switch id or one of its port ids.
	 * It is rebuilt from scratch by updateDeviceCache.
	 */
	private final List<Device> deviceCache;
	/**
	 * Maps a port's derived hardware id to its port number 1 to 8.
	 */
	private final Map<Long, Integer> toughSwitchPortIds;
	/**
	 * PoE status to apply when a port is switched on. A port without an entry is left untouched by
	 * "on" requests.
	 */
	private final Map<Integer, PortPOEStatus> toughSwitchPortDefaults;
	
	private ConfigurationAdmin configurationAdmin;
	private ConfigurationService configurationService;
	private DataAccess dataAccess;
	private EventAdmin eventAdmin;
	
	/**
	 * Stays null until the configuration service supplies it.
	 */
	private Integer flatId;
	
	public ToughSwitchHardware() {		
		deviceCache = new ArrayList<>();		
		toughSwitchPortIds = new HashMap<>();
		toughSwitchPortDefaults = new HashMap<>();
		
		log.info("Initializing " + this.getClass().getSimpleName());		
	}
	
	public void init() {
		log.info("Starting " + this.getClass().getSimpleName());				
		// Properties are read once here. Later changes reach the object only through updated.
		Map<String, String> props = Util.toMap(getConfiguration());
		
		updatePortDefaults(props);
		
		String ipHost = Util.getPropertyValue(props, "ip.host");
		String ipPort = Util.getPropertyValue(props, "ip.port");
		String username = Util.getPropertyValue(props, "username");
		String password = Util.getPropertyValue(props, "password");
		
		// The builder's default port is kept when ip.port is missing or not numeric, since
		// parseInt throws NumberFormatException for both null and non-numeric text.
		int ipPortInt = ToughSwitchBuilder.DEFAULT_PORT;
		try {
			ipPortInt = Integer.parseInt(ipPort);
		} catch (NumberFormatException e) {
			// NOP
		}
		
		toughSwitch = new ToughSwitchBuilder(ipHost, ipPortInt)
				.setUsername(username)
				.setPassword(password)
				.build();
		
		try {
			// A false connect result logs and returns with no ids set, so later requests match no
			// hardware id.
			if (toughSwitch != null && toughSwitch.connect() == true) {				
				try {
					toughSwitchMAC = toughSwitch.getMAC();
					if (toughSwitchMAC != null) {						
						log.info("Connected to ToughSwitch device '" + toughSwitchMAC + "' (" + ipHost + ":" + ipPort + ")");
						
						// Example: MAC 00:11:22:33:44:55 strips to 001122334455, keeps 334455 and
						// parses as hex to 3359829.
						toughSwitchId = getDeviceId(toughSwitchMAC);
						if (toughSwitchId == null) {
							log.error("Invalid MAC address '" + toughSwitchMAC + "' read from ToughSwitch");
							return;
						}
						
						log.info("HardwareID for device is '" + toughSwitchId + "'");
						
						// Port ids are switch id * 10 + port, so with switch id 3359829, port 3
						// gets 33598293. A port the switch rejects yields a null key.
						toughSwitchPortIds.put(getPortId(toughSwitchId, 1), 1);
						toughSwitchPortIds.put(getPortId(toughSwitchId, 2), 2);
						toughSwitchPortIds.put(getPortId(toughSwitchId, 3), 3);
						toughSwitchPortIds.put(getPortId(toughSwitchId, 4), 4);
						toughSwitchPortIds.put(getPortId(toughSwitchId, 5), 5);
						toughSwitchPortIds.put(getPortId(toughSwitchId, 6), 6);
						toughSwitchPortIds.put(getPortId(toughSwitchId, 7), 7);
						toughSwitchPortIds.put(getPortId(toughSwitchId, 8), 8);
								
						// The TreeMap copy sorts by id, so the log lists ports in ascending order.
						for (Long port : new TreeMap<>(toughSwitchPortIds).keySet()) {
							log.info("HardwareID for Port " + toughSwitchPortIds.get(port) + " is '" + port + "'");
						}						
					} else {
						log.error("Error while reading MAC address from ToughSwitch");
						return;
					}
				} catch (ToughSwitchException ex) {
				log.error("Error while reading MAC address", ex);
				}
				
				// Without a flat id the cache stays empty until handleValueChange delivers one.
				if (configurationService.hasMetaValue(ConfigurationValueKey.FLAT_ID)) {
					try {
						flatId = configurationService.getMetaValue(ConfigurationValueKey.FLAT_ID).getIntegerValue();
						updateDeviceCache(flatId);							
					} catch (ConfigurationValueTypeMismatchException e) {
						log.error("Error reading flat id", e);
					}
				}
				
				// Publishes the state of cached devices only, so nothing is sent while the cache
				// is empty.
				updateDeviceStatus();
			} else {
				log.error("Error while initializing connection to ToughSwitch");
				return;
			}			
		} catch (ToughSwitchException ex) {
			log.error("Error while initializing connection to ToughSwitch", ex);
		}
	}			
	
	public void destroy() {
		log.info("Stopping " + this.getClass().getSimpleName());
		
		if (toughSwitch != null) {
			toughSwitch.disconnect();
		}
		toughSwitch = null;
	}		
	
	private Dictionary<String, ?> getConfiguration() {
		try {
			// The "?" location is the Configuration Admin multi-location binding. An IOException
			// makes this method return null.
			return configurationAdmin.getConfiguration("at.wellaza.homer.hwabstraction.toughswitch", "?").getProperties();
		} catch (IOException ex) {
			log.error("Error loading configuration", ex);
		}
		return null;
	}	
	
	@Override
	public void handleEvent(Event event) {
		log.debug("Received " + event);
		// Throwable is caught so a failing request is only logged and never propagates into the
		// event dispatcher.
		try {
			if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_ACTUATOR_REQUEST)) {
				Device device = (Device) event.getProperty(EventProperties.DEVICE.name());
				DeviceValue deviceValue = (DeviceValue) event.getProperty(EventProperties.DEVICE_VALUE.name());
				log.debug("Actuator request: " + device);
				
				// Only actuators with UNSPECIFIED protocol are handled by this driver.
				if (DeviceProtocol.UNSPECIFIED.equals(device.getProtocol()) == false) {
					log.debug("Device protocol '" + device.getProtocol() + "' not supported!");
					return;
				}
				if (device.getHardwareId() == null) {
					log.debug("Actuator with id " + device.getDeviceId() + " has no hardware id!");
					return;
				}
				if (DeviceType.MDC_AI_TYPE_ACTUATOR_SWITCH.equals(device.getType()) == false) {
					log.debug("Device type '" + device.getType().name() + "' not supported!");
					return;
				}
				
				// The request counts as "on" only when its value equals the switch-on flag value.
				// Any other value switches off.
				Boolean on = DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON.getValue().getValue().equals(deviceValue.getValue());
				
				// There are two ways to address a port: by the switch id plus a port in hardware
				// id 2, or directly by a derived port id.
				if (device.getHardwareId().equals(toughSwitchId)) {
					// A missing or invalid hardware id 2 targets all eight ports at once.
					if (device.getHardwareId2() != null && toughSwitch.isPortValid(device.getHardwareId2().intValue())) {
						int port = device.getHardwareId2().intValue();
						if (on) {
							log.debug("Switch port " + port + " on");
							// Switching on restores the port's configured default status instead
							// of a fixed voltage.
							PortPOEStatus status = toughSwitchPortDefaults.get(port);
							if (status != null) {
								toughSwitch.setPortPOE(port, status);
							}
						} else {
							log.debug("Switch port " + port + " off");
							toughSwitch.setPortPOE(port, PortPOEStatus.OFF);
						}
					} else {
						if (on) {
							log.debug("Switch all ports on");
							for (int port = 1; port <= 8; port++) {
								PortPOEStatus status = toughSwitchPortDefaults.get(port);
								if (status != null) {
									toughSwitch.setPortPOE(port, status);
								}
							}
						} else {
							log.debug("Switch all ports off");
							// "Off" uses one call for all ports, while "on" loops because each
							// port may have its own default.
							toughSwitch.setPortsPOE(PortPOEStatus.OFF);
						}
					}
					// The confirmation is sent even when no port had a default and nothing
					// changed.
					sendActuatorMessage(device, deviceValue);
				} else {
					// Port id
					if (toughSwitchPortIds.containsKey(device.getHardwareId())) {
						// Hardware ids that match neither the switch nor a port id are ignored
						// without a confirmation.
						Integer port = toughSwitchPortIds.get(device.getHardwareId());
						if (on) {
							log.debug("Switch port " + port + " on");
							PortPOEStatus status = toughSwitchPortDefaults.get(port);
							if (status != null) {
								toughSwitch.setPortPOE(port, status);
							}							
						} else {
							log.debug("Switch port " + port + " off");
							toughSwitch.setPortPOE(port, PortPOEStatus.OFF);
						}
						sendActuatorMessage(device, deviceValue);
					}					
				}
			} else if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE)) {
				log.debug("Reloading device cache");
				// Uses the last known flat id, which may still be null.
				updateDeviceCache(flatId);
			}
		} catch (Throwable ex) {
			log.error("Error while processing incoming event", ex);
		}
	}
	
	@Override
	public final void handleValueChange(String key, ConfigurationValue valueOld, ConfigurationValue valueNew) {
		// A null new value is ignored, so the previous flat id stays in effect.
		if (valueNew == null) {
			return;
		} else if (key.equals(ConfigurationValueKey.FLAT_ID.getKey())) {
			try {
				// Any non-null change of the flat id reloads the cache and republishes port
				// states.
				this.flatId = valueNew.getIntegerValue();
				log.debug("Flat id received: " + this.flatId);
				
				updateDeviceCache(this.flatId);
				updateDeviceStatus();
			} catch (Throwable ex) {
				log.error("Error while handling configuration value change for key '" + key + "'", ex);
			}
		}
	}
	
	private void sendActuatorMessage(Device device, DeviceValue deviceValue) {
		sendActuatorMessage(device, deviceValue, null, null);
	}
	
	private void sendActuatorMessage(Device device, DeviceValue deviceValue, Double data1, Double data2) {
		log.debug("Sending actuator message");
		
		DBMessage message = new DBMessage();
		message.setDeviceId(device.getDeviceId());
		try {
			// If the flag is not unique, the message type stays unset but the message is still
			// posted.
			message.setMessageType(DeviceMessageType.getFlag(device.getType(), deviceValue));
		} catch (DeviceMessageTypeNotUniqueException ex) {
			log.error("Error setting DeviceMessageType", ex);
		}
		message.setTimestamp(System.currentTimeMillis());
		message.setBatteryStatus(BatteryStatus.NO_CONDITION_DETECTED);
		
		if (data1 != null) {
			message.setData1(data1);
		}
		if (data2 != null) {
			message.setData2(data2);
		}
		
		Event event = EventBuilder.createActuatorMessageEvent(message, deviceValue);
		// postEvent delivers asynchronously, so this returns before handlers run.
		eventAdmin.postEvent(event);
	}
	
	private void sendActuatorStatusMessage(Device device, DeviceValue deviceValue) {
		log.debug("Sending actuator status message");
		
		// Each status message gets a fresh random UUID.
		Event event = EventBuilder.createActuatorStatusMessageEvent(device, deviceValue, UUID.randomUUID());
		eventAdmin.postEvent(event);
	}
	
	// The device id is taken from the last six hex digits of the MAC address
	private Long getDeviceId(String deviceMAC) {
		if (Util.isValidMacAddress(deviceMAC) == true) {
			String tempDeviceMAC = deviceMAC.replaceAll("[^a-fA-F0-9]", "");
			String hexID = tempDeviceMAC.substring(tempDeviceMAC.length() - 6);
			try {
				return Long.parseLong(hexID, 16);
			} catch (NumberFormatException e) {				
			}
		}
		// Returned for a MAC that fails validation; init then stops before filling the port ids.
		return null;
	}
	
	private Long getPortId(Long deviceId, Integer port) {
		// Ids follow deviceId * 10 + port, so ports 1 to 8 of one switch never share an id.
		if (toughSwitch.isPortValid(port)) {
			return (deviceId * 10) + port;
		}
		return null;
	}
	
	private void updateDeviceCache(Integer flatId) {
		deviceCache.clear();
		// Actuators of other hardware on the same protocol are filtered out by the id check below.
		for (DBActuator actuator : dataAccess.getActuatorsByDeviceProtocol(flatId, DeviceProtocol.UNSPECIFIED)) {
			if ((toughSwitchId != null && toughSwitchId.equals(actuator.getHardwareId())) || toughSwitchPortIds.containsKey(actuator.getHardwareId())) {
				deviceCache.add(DeviceBuilder.getDevice(actuator));
			}					
		}
		log.debug("Devices in cache: " + deviceCache.size());
	}
	
	private void updateDeviceStatus() {
		for (Device device : deviceCache) {
			Integer port = null;
			// A direct port id takes precedence over addressing by switch id.
			if (toughSwitchPortIds.containsKey(device.getHardwareId())) {
				port = toughSwitchPortIds.get(device.getHardwareId());
			} else if (toughSwitchId.equals(device.getHardwareId())) {
				// Devices addressed by the switch id carry the port in the second hardware id
				if (device.getHardwareId2() != null) {
					port = device.getHardwareId2().intValue();
				}
			}
			
			// Devices without a resolvable or valid port are skipped.
			if (port != null && toughSwitch.isPortValid(port)) {
				try {
					PortPOEStatus portPOEStatus = toughSwitch.getPortPOE(port);
					// Only switch actuators get a status. Non-switch actuators and unreadable
					// ports send nothing.
					if (portPOEStatus != null && device.getType().equals(DeviceType.MDC_AI_TYPE_ACTUATOR_SWITCH)) {
						// Both voltage levels report as "on". Any other PoE status sends nothing.
						switch (portPOEStatus) {
							case OFF:
								sendActuatorStatusMessage(device, DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF.getValue());
								break;
							case ON_24V:
							case ON_48V:
								sendActuatorStatusMessage(device, DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON.getValue());
								break;
						}
					}
				} catch (ToughSwitchException ex) {
					log.error("Error while reading port status", ex);
				}				
			}
		}
	}
	
	private void updatePortDefaults(Dictionary<String, ?> properties) {
		updatePortDefaults(Util.toMap(properties));	
	}
	
	private void updatePortDefaults(Map<String, String> properties) {
		// Keys are port.1 to port.8. Entries are only added or overwritten, never removed, so a
		// deleted key keeps its earlier default. Unparsable values are skipped.
		for (int port = 1; port <= 8; port++) {
			String defaultValue = Util.getPropertyValue(properties, "port." + port);
			
			if (defaultValue != null) {
				PortPOEStatus portStatus = PortPOEStatus.getPortStatus(defaultValue);
				if (portStatus != null) {
					toughSwitchPortDefaults.put(port, portStatus);
				}
			}			
		}
	}	
	
	public final void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}
	
	public final void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}	
	
	public final void setDataAccess(DataAccess dataAccess) {
		this.dataAccess = dataAccess;
	}
	
	public final void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}
	
	@Override
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
		// Properties are null when no configuration exists. Only port defaults are refreshed here;
		// host and credential changes take effect at the next init.
		if (properties != null) {
			updatePortDefaults(properties);
		}
	}
}
