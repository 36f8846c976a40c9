/*
 * Runs scheduled actuator requests from configuration entries keyed by actuator id and message
 * type, and switches itself on or off through enable/disable, sensor messages or a configuration
 * meta value. Configuration enters through updated(Map), which removes all current jobs, schedules
 * a one-shot recalculation and calls process(). process() reads the actuator and sensor entries,
 * checks them against device caches loaded per flat id, and passes actuator items to register(),
 * which creates daily scheduler jobs that post actuator request events through EventAdmin. Job
 * names are collected in scheduledJobs so unregister() can remove them all. Shared state is
 * guarded by the instance lock and by each collection's own monitor.
 */
package at.wellaza.homer.processing.presence.impl;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationService;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValue;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValueChangeListener;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValueKey;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.event.util.EventUtil;
import at.ac.ait.hbs.homer.core.common.exception.ConfigurationValueTypeMismatchException;
import at.ac.ait.hbs.homer.core.common.model.DBActuator;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.common.model.DBSensor;
import at.wellaza.homer.processing.presence.Constants;
import at.wellaza.homer.processing.presence.PresenceSimulator;
import at.wellaza.homer.processing.presence.model.ActuatorItem;
import at.wellaza.homer.processing.presence.model.SensorItem;
import at.wellaza.homer.processing.presence.util.RandomUtil;
import at.wellaza.homer.processing.presence.util.Util;
import at.wellaza.homer.processing.presence.util.WeatherUtil;

import com.github.fedy2.weather.data.Channel;
import com.github.fedy2.weather.data.unit.DegreeUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.karaf.scheduler.ScheduleOptions;
import org.apache.karaf.scheduler.Scheduler;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * Simulates presence by sending scheduled actuator requests taken from the configuration. It is
 * switched on or off through the public methods, a sensor message, or the configuration value
 * "at.wellaza.homer.processing.presence.enabled".
 */
public class PresenceSimulatorImpl implements PresenceSimulator, ManagedService, EventHandler, ConfigurationValueChangeListener {

	/**
	 * Class variables
	 */
	private static final Logger log = Logger.getLogger(PresenceSimulatorImpl.class);
	/**
	 * Fixed job name, so unregister() can remove the pending recalculation by name.
	 */
	private static final String SCHEDULER_NAME_RECALCULATE = "recalculation-trigger";
	
	/**
	 * Instance variables
	 */
	private final RandomUtil rand = new RandomUtil();
	/**
	 * Set by registerService() and released in destroy(); stays null when no bundle context is
	 * available.
	 */
	private ServiceRegistration<?> serviceRegistration;
	/**
	 * Actuator cache by id, refilled by updateDevices(); process() accepts only actuator ids found
	 * here.
	 */
	private final Map<Integer, DBActuator> actuators = new HashMap<Integer, DBActuator>();
	/**
	 * Rebuilt by process(); readers copy it under its own lock, because iterating a synchronized
	 * set needs that lock.
	 */
	private final Set<ActuatorItem> actuatorItems = Collections.synchronizedSet(new HashSet<ActuatorItem>());
	private final Map<Integer, DBSensor> sensors = new HashMap<Integer, DBSensor>();
	private final Set<SensorItem> sensorItems = Collections.synchronizedSet(new HashSet<SensorItem>());
	/**
	 * Maps each job name given to the scheduler to its item, so unregister() can unschedule every
	 * job. A name such as "actuator-12-start-08:00:00.000" is built from actuator id, phase and
	 * time, so two items with the same actuator and time share one entry.
	 */
	private final Map<String, ActuatorItem> scheduledJobs = new HashMap<String, ActuatorItem>();
	/**
	 * Sunrise and sunset strings from the last processVariables() run, as returned by
	 * getVariables().
	 */
	private final Map<String, String> variables = new HashMap<String, String>();
	private ConfigurationAdmin configurationAdmin;
	private ConfigurationService configurationService;
	private DataAccess dataAccess;
	private EventAdmin eventAdmin;
	private Scheduler scheduler;
	/**
	 * Null until the FLAT_ID meta value is known, either in init() or later in
	 * handleValueChange().
	 */
	private Integer flatId;
	/**
	 * Kept in step with the CONFIGURATION_KEY_ENABLED meta value by setEnabled().
	 */
	private boolean isEnabled = false;

	/**
	 * Methods
	 */
	private void setEnabled(boolean isEnabled) {
		// The field is set before the meta value is written, so if this write reaches
		// handleValueChange(), it sees no change and does nothing.
		this.isEnabled = isEnabled;
		configurationService.setMetaValue(new ConfigurationValue(
				Constants.CONFIGURATION_KEY_ENABLED, this.isEnabled, false));
	}
	
	private Dictionary<String, ?> getConfiguration() {
		try {
			// The result may be null before any configuration exists; on an IOException null is
			// returned as well, and both updated() overloads ignore a null argument.
			return configurationAdmin.getConfiguration(Constants.CONFIG_PID, "?").getProperties();
		} catch (IOException ex) {
			log.error("Error loading configuration", ex);
			return null;
		}
	}
	
	/**
	 * Lifecycle methods
	 */
	public void init() {
		log.info("Initialize " + getClass().getSimpleName() + "...");
		// Without a known flat id the device caches stay empty, and every configured id is
		// rejected until a FLAT_ID change arrives.
		if (configurationService.hasMetaValue(ConfigurationValueKey.FLAT_ID)) {
			try {
				flatId = configurationService.getMetaValue(ConfigurationValueKey.FLAT_ID).getIntegerValue();
				updateDevices(flatId);
			} catch (ConfigurationValueTypeMismatchException ex) {}
		}
		// The listener is added after the first device load, so later FLAT_ID and enabled changes
		// arrive through handleValueChange().
		configurationService.addListener(this);
		boolean enabled = false;
		Map<String, String> props = Util.toMap(getConfiguration());
		if ((props != null) && props.containsKey(Constants.KEY_INITIAL_ENABLED)) {
			String initialEnabled = Util.getProperty(props, Constants.KEY_INITIAL_ENABLED);
			// Only "1" or "true" (ignoring case and surrounding blanks) enable at start; any other
			// value, or a missing key, leaves the simulator disabled.
			if (initialEnabled.trim().equalsIgnoreCase("1") || initialEnabled.trim().equalsIgnoreCase("true")) {
				enabled = true;
			}
		}
		if (enabled) {
			log.info("Initially enabled");
		} else {
			log.info("Initially disabled");
		}
		// This only records the state; jobs are created once updated() runs with the
		// configuration.
		setEnabled(enabled);
		// Registration comes last, so a configuration delivered to updated() already finds the
		// enabled flag and device caches set.
		registerService();
	}
	
	public void destroy() {
		log.info("Destroy " + getClass().getSimpleName() + "...");
		configurationService.removeListener(this);
		// Jobs are removed before the managed service is withdrawn, so no scheduled request fires
		// after destroy().
		unregister();
		unregisterService();
	}
	
	/**
	 * Service references
	 */
	public final void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}

	public final void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}
	
	public final void setDataAccess(DataAccess dataAccess) {
		this.dataAccess = dataAccess;
	}
	
	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	public final void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * Methods
	 */
	@Override
	public void enable() {
		doEnable();
	}

	@Override
	public void disable() {
		doDisable();
	}

	@Override
	public boolean isEnabled() {
		return isEnabled;
	}
	
	@Override
	public List<ActuatorItem> getActuatorItems() {
		// A copy is returned, so callers may iterate it while process() clears and refills the
		// set.
		synchronized (actuatorItems) {
			return new ArrayList<ActuatorItem>(actuatorItems);
		}
	}

	@Override
	public List<SensorItem> getSensorItems() {
		synchronized (sensorItems) {
			return new ArrayList<SensorItem>(sensorItems);
		}
	}
	
	@Override
	public Map<String, String> getVariables() {
		// variables is a plain HashMap guarded by its own monitor, which processVariables() also
		// holds.
		synchronized (variables) {
			return new HashMap<String, String>(variables);
		}
	}
	
	@Override
	public void recalculate() {
		try {
			// Rereads the stored configuration and rebuilds every job, the sensor items and, when
			// enabled, the actuator items.
			updated(getConfiguration());
		} catch (ConfigurationException ex) {
			log.error("Error while initializing recalculation", ex);
		}
	}
	
	@Override
	public void reset() {
		// Sends each item's intended current state. Example: for an item 08:00–10:00, at 09:00 its
		// own message type is posted; at 11:00 the opposite type is posted. Items without an end
		// time always post their own type.
		for (ActuatorItem item : getActuatorItems()) {
			List<DeviceMessageType> deviceMessageTypes = DeviceMessageType.getFlagsForDeviceType(item.getDevice().getDeviceType());
			if ((item.getEndTime() == null) || (LocalTime.now().isAfter(item.getStartTime()) && LocalTime.now().isBefore(item.getEndTime()))) {
				postEvent(item, item.getDeviceMessageType());
			} else {
				postEvent(item, getOpposite(deviceMessageTypes, item.getDeviceMessageType()));
			}
		}
	}

	@Override
	public void handleEvent(Event event) {
		log.debug("Received " + event);
		try {
			if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_SENSOR_MESSAGE)) {
				// The sensor message is carried in the MESSAGE event property.
				DBMessage message = (DBMessage)event.getProperty(EventProperties.MESSAGE.name());
				// Only the first sensor item matching device and message type is considered; a copy
				// is walked, since enabling rebuilds the sensor items
				for (SensorItem item : getSensorItems()) {
					if (item.getDevice().getSensorId().equals(message.getDeviceId())) {
						if (item.getDeviceMessageType().equals(message.getMessageType())) {
							// Only the first sensor item matching device and message type counts;
							// an "on" item enables only when disabled, an "off" item disables only
							// when enabled.
							if (item.getOn() && !isEnabled) {
								doEnable();
							} else if (!item.getOn() && isEnabled) {
								doDisable();
							}
							break;
						}
					}
				}
			} else if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE)) {
				log.debug("Reloading device cache");
				// Reloads with the current flat id, so actuator and sensor ids changed elsewhere
				// are seen at the next process() run.
				updateDevices(flatId);
			}
		} catch (Throwable ex) {
			log.error("Error while processing incoming event", ex);
		}
	}
	
	@Override
	public final void handleValueChange(String key, ConfigurationValue valueOld, ConfigurationValue valueNew) {
		// A null new value is ignored.
		if (valueNew == null) {
			return;
		}
		if (key.equals(ConfigurationValueKey.FLAT_ID.getKey())) {
			try {
				flatId = valueNew.getIntegerValue();
				log.debug("Flat id received: " + flatId);
				updateDevices(flatId);
			} catch (Throwable ex) {
				log.error("Error while handling configuration value change for key '" + key + "'", ex);
			}
		} else if (key.equals(Constants.CONFIGURATION_KEY_ENABLED)) {
			try {
				boolean enabled = valueNew.getBooleanValue();
				// Only real transitions act; receiving the value already held does nothing.
				if (!isEnabled && enabled) {
					log.info("Enabled");
					setEnabled(enabled);
					// Enabling rebuilds all jobs from the stored configuration.
					updated(getConfiguration());
				} else if (isEnabled && !enabled) {
					log.info("Disabled");
					setEnabled(enabled);
					unregister();
				}
			} catch (Throwable ex) {
				log.error("Error while handling configuration value change for key '" + key + "'", ex);
			}
		}
	}
	
	@Override
	public synchronized void updated(Dictionary<String, ?> properties) throws ConfigurationException {
		// A null dictionary, as when no configuration exists yet, leaves the current jobs
		// untouched.
		if (properties != null) {
			updated(Util.toMap(properties));
		}
	}
	
	public synchronized void updated(final Map<String, String> properties) throws ConfigurationException {
		if (properties != null) {
			// Every existing job is removed first, so rebuilding never leaves old and new jobs
			// running side by side.
			unregister();
			if (properties.containsKey(Constants.KEY_RECALCULATION_TIME)) {
				String timeValue = properties.get(Constants.KEY_RECALCULATION_TIME).trim();
				if ((timeValue != null) && !timeValue.isEmpty()) {
					LocalTime time = Constants.parseTime(timeValue);
					if (time != null) {
						try {
							// Targets today at the configured time, or tomorrow if that moment has
							// passed. Example: at 14:00 with time 03:00, the job runs tomorrow at
							// 03:00.
							DateTime executionTime = DateTime.now().withTime(time);
							if (executionTime.isBefore(DateTime.now())) {
								executionTime = executionTime.plusDays(1);
							}
							// A one-shot job; it calls updated() again, which schedules the next
							// run, so recalculation repeats daily while the key is set.
							ScheduleOptions scheduleOptions = scheduler.AT(executionTime.toDate());
							scheduleOptions.name(SCHEDULER_NAME_RECALCULATE);
							scheduleOptions.canRunConcurrently(false);
							scheduler.schedule(new Runnable() {
								@Override
								public void run() {
									try {
										updated(getConfiguration());
									} catch (ConfigurationException ex) {
										log.error("Error executing recalculation", ex);
									}
								}
							}, scheduleOptions);
						} catch (Exception ex) {
							log.error("Error registering job", ex);
						}
					}
				}
			}
			// Runs even when no recalculation time is configured.
			process(properties);
		}
	}
	
	/**
	 * Replaces both caches. A null result from dataAccess leaves the cache empty. Synchronized
	 * like updated(), which reads them.
	 */
	private synchronized void updateDevices(Integer flatId) {
		Map<Integer, DBSensor> sensors = dataAccess.getSensorsByFlatIdAsMap(flatId);
		log.debug((sensors != null ? sensors.size() + " sensors found" : "No sensors found!"));
		this.sensors.clear();
		if (sensors != null) {
			this.sensors.putAll(sensors);
		}
		Map<Integer, DBActuator> actuators = dataAccess.getActuatorsByFlatIdAsMap(flatId);
		log.debug((actuators != null ? actuators.size() + " actuators found" : "No actuators found!"));
		this.actuators.clear();
		if (actuators != null) {
			this.actuators.putAll(actuators);
		}
	}
	
	private void process(Map<String, String> properties) {
		// Actuator items are built only while enabled; sensor items below are always rebuilt, so a
		// sensor can still enable a disabled simulator.
		if (isEnabled) {
			// Runs first, so <sunrise> and <sunset> placeholders in the values are replaced before
			// the times are read.
			processVariables(properties);
			synchronized (actuatorItems) {
				actuatorItems.clear();
			}
			synchronized (sensorItems) {
				sensorItems.clear();
			}
			// Remaining keys read "<actuatorId>.<messageType>[.<randomMinutes>]"; for example
			// "12.<type>.15" means actuator 12, that message type, and a random shift of up to 15
			// minutes.
			Map<String, String> actuatorProperties = Util.matchingSubset(properties, Constants.KEY_PREFIX_ACTUATOR, false);
			for (String key : actuatorProperties.keySet()) {
				boolean invalidKey = false;
				String value = Util.prepareProperty(actuatorProperties.get(key));
				List<String> keyParts = Arrays.asList(key.split("\\."));
				// the items of this key, scheduled once the key is read
				Set<ActuatorItem> keyItems = new HashSet<ActuatorItem>();
				if ((keyParts != null) && (keyParts.size() >= 2)) {
					int randomizeMinutes = 0;
					if (keyParts.size() >= 3) {
						try {
							// A third part that is not a number leaves randomizeMinutes at 0, so
							// no shift is applied.
							randomizeMinutes = Integer.parseInt(keyParts.get(2));
						} catch (NumberFormatException ex) {}
					}
					try {
						Integer actuatorId = Integer.parseInt(keyParts.get(0));
						// valueOf throws IllegalArgumentException for an unknown name; together
						// with NumberFormatException, a subclass, it is caught below.
						DeviceMessageType actuatorMessageType = DeviceMessageType.valueOf(keyParts.get(1));
						if ((actuatorId != null) && (actuatorMessageType != null)) {
							log.debug("Actuator id: " + actuatorId);
							log.debug("Actuator message type: " + actuatorMessageType);
							if (actuators.containsKey(actuatorId)) {
								DBActuator actuator = actuators.get(actuatorId);
								// The message type must be one the actuator's device type
								// supports.
								if (DeviceMessageType.getFlagsForDeviceType(actuator.getDeviceType()).contains(actuatorMessageType)) {
									// The value is a comma-separated list of time entries, each
									// giving a start and optionally an end as read by Util.
									String[] entries = value.split(",");
									for (String entry : entries) {
										LocalTime startTime = Util.getStartTime(entry);
										LocalTime endTime = Util.getEndTime(entry);
										if (startTime == null) {
											log.error("Given time '" + entry + "' not parsable");
										} else if ((endTime != null) && startTime.isEqual(endTime)) {
											log.error("End time shouldn't be the same as start time");
										} else {
											ActuatorItem presenceItem = new ActuatorItem(actuator, actuatorMessageType, startTime, endTime);
											if (randomizeMinutes > 0) {
												// The shift is drawn fresh on each rebuild, so times
												// differ from day to day when a recalculation time
												// is set.
												randomizeItem(presenceItem, randomizeMinutes);
											}
											synchronized (actuatorItems) {
												actuatorItems.add(presenceItem);
											}
											keyItems.add(presenceItem);
										}
									}
								} else {
									invalidKey = true;
									log.error("Given DeviceMessageType '" + actuatorMessageType + "' not valid for actuator with id '"  + actuatorId + "'");
								}
							} else {
								invalidKey = true;
								log.error("Unable to find actuator with id '"  + actuatorId + "'");
							}
						} else {
							invalidKey = true;
							log.error("Unable to parse entry with key 'actuator." + key + "'");
						}
					} catch (IllegalArgumentException ex) {
						invalidKey = true;
						log.error("Unable to parse device id or message type", ex);
					}
					if (!invalidKey) {
						// Only keys whose actuator and message type were accepted get jobs.
						register(keyItems);
					}
				} else {
					log.error("Given key '" + key + "' not valid");
				}
			}
		}
		// Sensor keys read "<sensorId>.<messageType>"; the value decides whether a matching
		// message enables or disables.
		Map<String, String> sensorProperties = Util.matchingSubset(properties, Constants.KEY_PREFIX_SENSOR, false);
		synchronized (sensorItems) {
			// Cleared again here, because this part also runs when disabled.
			sensorItems.clear();
		}
		for (String key : sensorProperties.keySet()) {
			log.debug("Processing key '" + key + "'");
			String value = Util.prepareProperty(sensorProperties.get(key));
			List<String> keyParts = Arrays.asList(key.split("\\."));
			if ((keyParts != null) && (keyParts.size() >= 2)) {
				try {
					Integer sensorId = Integer.parseInt(keyParts.get(0));
					DeviceMessageType sensorMessageType = DeviceMessageType.valueOf(keyParts.get(1));
					if ((sensorId != null) && (sensorMessageType != null)) {
						log.debug("Sensor id: " + sensorId);
						log.debug("Sensor message type: " + sensorMessageType);
						if (sensors.containsKey(sensorId)) {
							DBSensor sensor = sensors.get(sensorId);
							if (DeviceMessageType.getFlagsForDeviceType(sensor.getDeviceType()).contains(sensorMessageType)) {
								SensorItem sensorItem = null;
								// "on", ignoring case and blanks, makes an enabling item; any
								// other value, including null, makes a disabling one.
								if ((value != null) && value.trim().equalsIgnoreCase("on")) {
									sensorItem = new SensorItem(sensor, sensorMessageType, true);
								} else {
									sensorItem = new SensorItem(sensor, sensorMessageType, false);
								}
								sensorItems.add(sensorItem);
							} else {
								log.error("Given DeviceMessageType '" + sensorMessageType + "' not valid for sensor with id '"  + sensorId + "'");
							}
						} else {
							log.error("Unable to find sensor with id '"  + sensorId + "'");
						}
					} else {
						log.error("Unable to parse entry with key 'sensor." + key + "'");
					}
				} catch (IllegalArgumentException ex) {
					log.error("Unable to parse device id or message type", ex);
				}
			} else {
				log.error("Given key '" + key + "' not valid");
			}
		}
	}
	
	private void processVariables(Map<String, String> properties) {
		synchronized (variables) {
			variables.clear();
			String sunriseKey = "sunrise";
			String sunsetKey = "sunset";
			// Configured fallback times are stored first and kept if the weather service gives no
			// data.
			variables.put(sunriseKey, Util.getProperty(properties, Constants.KEY_WEATHER_FALLBACK_SUNRISE));
			variables.put(sunsetKey, Util.getProperty(properties, Constants.KEY_WEATHER_FALLBACK_SUNSET));
			String weatherWoeid = Util.getProperty(properties, Constants.KEY_WEATHER_WOEID);
			// An empty location id skips the weather service, leaving the fallback times.
			if (!weatherWoeid.trim().isEmpty()) {
				Channel channel = WeatherUtil.getWeatherForecast(weatherWoeid, DegreeUnit.CELSIUS);
				if (channel != null) {
					LocalTime sunrise = WeatherUtil.convertTime(channel.getAstronomy().getSunrise());
					LocalTime sunset = WeatherUtil.convertTime(channel.getAstronomy().getSunset());
					log.debug(channel.getDescription());
					log.debug(sunriseKey.toUpperCase() + ": " + sunrise);
					log.debug(sunsetKey.toUpperCase() + ": " + sunset);
					if (sunrise != null) {
						variables.put(sunriseKey, Constants.TIME_FORMAT.print(sunrise));
					} else {
						log.error("Error retrieving data for '" + sunriseKey + "' from service");
					}
					if (sunset != null) {
						variables.put(sunsetKey, Constants.TIME_FORMAT.print(sunset));
					} else {
						log.error("Error retrieving data for '" + sunsetKey + "' from service");
					}
				} else {
					log.error("Error retrieving weather data from service");
				}
			}
			// The chosen times replace the placeholders in the actuator values.
			Util.replaceProperty(properties, "<" + sunriseKey + ">", variables.get(sunriseKey));
			Util.replaceProperty(properties, "<" + sunsetKey + ">", variables.get(sunsetKey));
		}
	}

	private void register(Set<ActuatorItem> presenceItems) {
		for (ActuatorItem item : presenceItems) {
			List<DeviceMessageType> deviceMessageTypes = DeviceMessageType.getFlagsForDeviceType(item.getDevice().getDeviceType());
			// An end time needs an opposite message type; with more than two types there is none,
			// so the item is rejected. With fewer than two, getOpposite() yields null and
			// schedulePresenceItem() skips the end job.
			if ((item.getEndTime() != null) && (deviceMessageTypes.size() > 2)) {
				log.error("End time not possible for device '" + item.getDevice().getActuatorId() + "' which has " + deviceMessageTypes.size() + " possible DeviceMessageTypes");
			} else if (item.getEndTime() == null) {
				// Without an end time a single daily job sends the item's message type at its
				// start time.
				schedulePresenceItem("actuator-" + item.getDevice().getActuatorId() + "-start-" + item.getStartTime(), item, item.getDeviceMessageType(), item.getStartTime());
			} else {
				// The comparisons are strict, so at exactly the start time the item counts as not
				// yet inside its span.
				if ((item.getEndTime() != null) && LocalTime.now().isAfter(item.getStartTime()) && LocalTime.now().isBefore(item.getEndTime())) {
					// Currently within the time span: switch now and only schedule the end
					postEvent(item, item.getDeviceMessageType());
					schedulePresenceItem("actuator-" + item.getDevice().getActuatorId() + "-end-" + item.getEndTime(), item, getOpposite(deviceMessageTypes, item.getDeviceMessageType()), item.getEndTime());
				} else {
					// Outside the span both the start and the end job are scheduled.
					schedulePresenceItem("actuator-" + item.getDevice().getActuatorId() + "-start-" + item.getStartTime(), item, item.getDeviceMessageType(), item.getStartTime());
					schedulePresenceItem("actuator-" + item.getDevice().getActuatorId() + "-end-" + item.getEndTime(), item, getOpposite(deviceMessageTypes, item.getDeviceMessageType()), item.getEndTime());
				}
			}
		}
	}
	
	/**
	 * Shifts start and end by separate offsets from rand.nextInt(-randomMinutes, randomMinutes);
	 * LocalTime.plusMinutes wraps around midnight. Example: 08:00–08:10 with 15 minutes, start
	 * shifted to 08:12 and end to 08:05, gives an end of 08:13.
	 */
	private void randomizeItem(ActuatorItem item, Integer randomMinutes) {
		// A span crossing midnight ends before it starts, and keeps doing so.
		boolean crossesMidnight = (item.getEndTime() != null) && item.getEndTime().isBefore(item.getStartTime());
		item.setStartTime(item.getStartTime().plusMinutes(rand.nextInt(-1 * randomMinutes, randomMinutes)));
		if (item.getEndTime() != null) {
			LocalTime randomEndTime = item.getEndTime().plusMinutes(rand.nextInt(-1 * randomMinutes, randomMinutes));
			// An end falling before the randomized start is set to start plus one minute, so the
			// end stays after the start, unless the span crosses midnight.
			if (!crossesMidnight && randomEndTime.isBefore(item.getStartTime())) {
				item.setEndTime(item.getStartTime().plusMinutes(1));
			} else {
				item.setEndTime(randomEndTime);
			}
		}
	}
	
	private DeviceMessageType getOpposite(List<DeviceMessageType> deviceMessageTypes, DeviceMessageType deviceMessageType) {
		// An opposite exists only for device types with exactly two message types; it is the one
		// not given. Any other count returns null.
		if (deviceMessageTypes.size() == 2) {
			for (DeviceMessageType item : deviceMessageTypes) {
				if (!item.equals(deviceMessageType)) {
					return item;
				}
			}
		}
		return null;
	}
	
	private synchronized void schedulePresenceItem(String name, final ActuatorItem item, final DeviceMessageType messageType, LocalTime time) {
		// Any null or empty argument means no job is created and nothing is logged.
		if ((name != null) && !name.isEmpty() && (item != null) && (messageType != null) && (time != null)) {
			// Same next-occurrence rule as the recalculation job: today at the time, or tomorrow
			// if already past.
			DateTime executionTime = DateTime.now().withTime(time);
			if (executionTime.isBefore(DateTime.now())) {
				executionTime = executionTime.plusDays(1);
			}
			log.debug("schedulePresenceItem: " + time + " -> " + name);
			// Starts at executionTime and, with -1 times, repeats without end every
			// SECONDS_PER_DAY seconds.
			ScheduleOptions scheduleOptions = scheduler.AT(executionTime.toDate(), -1, Constants.SECONDS_PER_DAY);
			scheduleOptions.name(name);
			scheduleOptions.canRunConcurrently(false);
			try {
				scheduler.schedule(new Runnable() {
					@Override
					public void run() {
						postEvent(item, messageType);
					}
				}, scheduleOptions);
				// The name is recorded only after scheduling succeeds, so unregister() never
				// unschedules a job that was never created.
				synchronized (scheduledJobs) {
					scheduledJobs.put(name, item);
				}
			} catch (Throwable ex) {
				log.error("Error scheduling item", ex);
			}
		}
	}
	
	private void postEvent(ActuatorItem item, DeviceMessageType messageType) {
		// EventAdmin.postEvent delivers asynchronously, so this returns before any handler has
		// run.
		Event event = EventBuilder.createActuatorRequestEvent(item.getDevice(), messageType);
		log.info("Send device request for device '" + item.getDevice().getActuatorId() + "' and message type '" + messageType.name()  + "'");
		eventAdmin.postEvent(event);
	}

	private void doEnable() {
		// Repeated enables do nothing, so jobs are never rebuilt twice for one transition.
		if (isEnabled) {
			return;
		}
		try {
			log.info("Enabled");
			setEnabled(true);
			// Rebuilds jobs from the stored configuration right after the flag is set, since
			// process() checks it.
			updated(getConfiguration());
		} catch (Throwable ex) {
			log.error("Error while enabling", ex);
		}
	}

	private void doDisable() {
		// Repeated disables do nothing.
		if (!isEnabled) {
			return;
		}
		try {
			log.info("Disabled");
			setEnabled(false);
			// Only jobs are removed; sensor items stay, so a matching sensor message can enable
			// again.
			unregister();
		} catch (Throwable ex) {
			log.error("Error while enabling", ex);
		}
	}
	
	private synchronized void unregister() {
		// The pending recalculation is removed too, so a disabled simulator is not rebuilt at the
		// next recalculation time.
		scheduler.unschedule(SCHEDULER_NAME_RECALCULATE);
		synchronized (scheduledJobs) {
			for (String name : scheduledJobs.keySet()) {
				scheduler.unschedule(name);
			}
			scheduledJobs.clear();
		}
	}

	private void registerService() {
		// Without a bundle or bundle context, as outside an OSGi framework, no managed service is
		// registered.
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		if (bundle == null) {
			return;
		}
		BundleContext bundleContext = bundle.getBundleContext();
		if (bundleContext == null) {
			return;
		}
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		// Registering under this SERVICE_PID makes ConfigurationAdmin deliver the CONFIG_PID
		// configuration to updated(Dictionary).
		properties.put(org.osgi.framework.Constants.SERVICE_PID, Constants.CONFIG_PID);
		serviceRegistration = bundleContext.registerService(ManagedService.class.getName(), this, properties);
	}
	
	private void unregisterService() {
		if (serviceRegistration != null) {
			serviceRegistration.unregister();
		}
	}
	
}
