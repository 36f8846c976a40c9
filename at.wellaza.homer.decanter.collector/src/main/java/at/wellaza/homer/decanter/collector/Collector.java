package at.wellaza.homer.decanter.collector;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationService;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValueKey;
import at.ac.ait.hbs.homer.core.common.device.DeviceValue;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.event.util.EventTopicMatcher;
import at.ac.ait.hbs.homer.core.common.event.util.EventUtil;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBFlat;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.common.model.DBRoom;
import at.ac.ait.hbs.homer.core.common.scenario.SystemState;
import at.ac.ait.hbs.homer.core.common.systemstate.SystemStateBlackboard;
import at.ac.ait.hbs.homer.core.common.systemstate.SystemStateListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Decanter collector which forwards HOMER events and system state changes to Decanter.
 */
public final class Collector implements EventHandler, SystemStateListener {

	private static final Logger log = Logger.getLogger(Collector.class);
	
	/** List of topics which will be discarded */
	private static final List<String> excludeTopics = new ArrayList<String>();
	
	/* Any topic starting with theses topics will be discarded */
	static{
		excludeTopics.add("org/osgi/service/");
		excludeTopics.add("org/osgi/framework/");
		excludeTopics.add("org/apache/karaf/");
		excludeTopics.add("decanter/");
	}
	
	/** topic filter for all events */
	private static final String COLLECTOR_FILTER_ALL = "*";
	
	/** prefix of all Decanter topics */
	private static final String DECANTER_TOPIC_PREFIX = "decanter/";
	
	/** topic to distinguish messages generated from this collector */
	private static final String COLLECTOR_DECANTER_TOPIC_PREFIX = DECANTER_TOPIC_PREFIX+"collect/homer/";
	
	/** blackboard service */
	private SystemStateBlackboard systemStateBlackboard;
	
	/** configuration service */
	private ConfigurationService configurationService;
	
	/** data access */
	private DataAccess dataAccess;
	
	/** topics to filter for (comma separated list, wildcards with *) */
	private List<String> topics = new ArrayList<String>();
	
	/** cache of all devices */
	private final Map<Integer, DBDevice> deviceCache = new HashMap<Integer, DBDevice>();
	
	/** cache of all rooms */
	private final Map<Integer, DBRoom> roomCache = new HashMap<Integer, DBRoom>();
	
	/** cache of all flats */
	private final Map<Integer, DBFlat> flatCache = new HashMap<Integer, DBFlat>();
	
	/** HOMER system ID */
	private String homerSystemID = "";
	
	/** OSGi event admin service */
	private EventAdmin eventAdmin;
	
	/**
	 * DS init method
	 */
	public void init() {
		log.info("Starting " + this.getClass().getSimpleName());

		try {
			// Any failure reading the system ID is swallowed; systemID then stays the empty
			// string, and the collector still starts and registers.
			this.homerSystemID = this.configurationService.getMetaValue(ConfigurationValueKey.SYSTEM_ID).getStringValue();
		} catch (Throwable t) {
		}
		
		// register to blackboard
		this.systemStateBlackboard.addListener(this);
		
		// update cache
		updateCache();
	}

	/**
	 * DS destroy method
	 */
	public void destroy() {
		log.info("Stopping " + this.getClass().getSimpleName());
		
		// unregister from blackboard
		this.systemStateBlackboard.removeListener(this);
	}

	/**
	 * Sets blackboard service
	 * @param blackBoard blackboard service
	 */
	public final void setBlackBoard(SystemStateBlackboard blackBoard){
		this.systemStateBlackboard = blackBoard;
	}
	
	/**
	 * Sets configuration service
	 * @param configurationService configuration service
	 */
	public final void setConfigurationService(ConfigurationService configurationService){
		this.configurationService = configurationService;
	}
	
	/**
	 * Sets data access
	 * @param dataAccess data access
	 */
	public final void setDataAccess(DataAccess dataAccess){
		this.dataAccess = dataAccess;
	}
	
	/**
	 * Sets event admin service
	 */
	public final void setEventAdmin(EventAdmin eventAdmin){
		this.eventAdmin = eventAdmin;
	}
	
	/**
	 * Sets topic filter (comma-separated list of topics, wildcards with * possible)
	 */
	public final void setTopics(String topics){
		// The whole filter is replaced on each call; a null string throws here, and an empty
		// string gives a single empty entry.
		this.topics = Arrays.asList(topics.split(","));
	}
	
	/**
	 * Handles incoming events
	 */
	public void handleEvent(Event event) {
		if (event == null)
			return;

		String topic = event.getTopic();
		
		// update cache if changes to devices / topology were made
		if(EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE)){
			log.debug("Reloading device cache");
			// The cache reload runs before the topic filters, so device configuration changes
			// refresh the caches even when their topic is not forwarded.
			updateCache();
		}
		
		// drop events with excluded topics
		for(String excludeTopic : excludeTopics){
			// The "decanter/" prefix keeps this collector from re-handling the events it sends
			// itself under "decanter/collect/homer/", which would otherwise loop back through
			// handleEvent without end.
			if(topic.startsWith(excludeTopic)){
				return;
			}
		}
		
		// check topic filter
		boolean resume = false;
		for (String item : this.topics) {
			if (COLLECTOR_FILTER_ALL.equals(item.trim())) {
				resume = true;
				break;
			}
			// check for wildcard filters
			if (EventTopicMatcher.isMatch(topic, item.trim())) {
				resume = true;
				break;
			}
		}
		
		// With an empty topic list nothing is forwarded apart from the cache reload above; only
		// system state changes still reach Decanter.
		if(!resume)
			return;

		// create new event data
		Map<String, Object> properties = new HashMap<String, Object>();
		
		// enrich general info
		enrichGeneral(properties);
		
		// Complete HOMER events are rebuilt from their typed properties; anything else is copied
		// property by property in the else branch below.
		if(EventUtil.isEventComplete(event)){
			// standard HOMER messages
			
			properties.put("topic", topic);
			properties.put(EventConstants.EVENT_TOPIC, topic);
			
			// Any failure while reading the typed properties, such as a null message or a wrong
			// cast, is logged and the event is still sent with whatever was put before the
			// failure.
			try{
				if(EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICE_MESSAGE) || 
					EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICE_STATUS_MESSAGE)){
					
					DBMessage message = (DBMessage)event.getProperty(EventProperties.MESSAGE.name());
					DeviceValue deviceValue = (DeviceValue)event.getProperty(EventProperties.DEVICE_VALUE.name());
					
					enrichDeviceValue(properties, deviceValue);
					
					// enrich message info
					properties.put("messageID", message.getDeviceId());
					properties.put("messageType", message.getMessageType().name());
					properties.put("messageTypeTitle", message.getMessageType().getTitle());
					properties.put("messageTypeID", message.getMessageType().getId());
					properties.put("batteryStatus", message.getBatteryStatus().name());
					properties.put("batteryStatusID", message.getBatteryStatus().getValue());
					properties.put("messageTimestamp", message.getTimestamp().getMillis());
					properties.put("messageTimestampReadable", message.getTimestamp().toString());
					
					// Message devices are looked up in the cache, so a device added since the last
					// reload sends no device, room or flat fields.
					synchronized(this){
						if(deviceCache.containsKey(message.getDeviceId())){
							DBDevice device = deviceCache.get(message.getDeviceId());
							
							// enrich device info
							enrichDevice(properties, device);
						}
					}
					if(event.containsProperty(EventProperties.TAG.name())){
						properties.put("tag", event.getProperty(EventProperties.TAG.name()));
					}
				}else if(EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICE_REQUEST)){
					
					DBDevice device = (DBDevice)event.getProperty(EventProperties.DEVICE.name());
					DeviceMessageType deviceMessageType = (DeviceMessageType)event.getProperty(EventProperties.DEVICE_MESSAGE_TYPE.name());
					DeviceValue deviceValue = (DeviceValue)event.getProperty(EventProperties.DEVICE_VALUE.name());
					
					// enrich data
					enrichDevice(properties, device);
					enrichDeviceValue(properties, deviceValue);
					
					properties.put("deviceMessageType", deviceMessageType.name());
					properties.put("deviceMessageTypeTitle", deviceMessageType.getTitle());
					properties.put("deviceMessageTypeID", deviceMessageType.getId());
					
				}else if(EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICE_STATUS_REQUEST)){
					
					DBDevice device = (DBDevice)event.getProperty(EventProperties.DEVICE.name());
					
					// enrich data
					enrichDevice(properties, device);
					if(event.containsProperty(EventProperties.TAG.name())){
						properties.put("tag", event.getProperty(EventProperties.TAG.name()));
					}
				}
				
			}catch(Throwable t){
				log.error("Error while processing incoming event", t);
			}
		}else{
			// other (incomplete) events
			
			// copy all properties; "type" is stored as "eventType" ("eventadmin" if its value is null)
			for(String property : event.getPropertyNames()){
				// "type" is renamed because enrichGeneral already set it to "homer", and copying
				// it would overwrite that marker.
				if(property.equals("type")){
					if(event.getProperty(property) != null){
						properties.put("eventType", event.getProperty(property).toString());
					}else{
						properties.put("eventType", "eventadmin");
					}
				}else{
					properties.put(property, event.getProperty(property));
				}
			}
		}
		
		// create new event and send to event admin
		Event decanterEvent = new Event(COLLECTOR_DECANTER_TOPIC_PREFIX+topic, properties);
		// sendEvent is synchronous, so this call returns only after every handler of the new event
		// has run.
		eventAdmin.sendEvent(decanterEvent);
	}
	
	@Override
	public void handleSystemStateSet(SystemState state, SystemState stateOld) {
		// A null state is ignored, so nothing is sent; an old state is optional and only adds
		// "stateOldValue".
		if(state != null){
			// create new event data
			Map<String, Object> properties = new HashMap<String, Object>();
			
			// enrich general info
			enrichGeneral(properties);
			
			properties.put("topic", EventTopic.SYSTEM_MESSAGE.getValue());
			properties.put(EventConstants.EVENT_TOPIC, EventTopic.SYSTEM_MESSAGE.getValue());
			
			// enrich system state info
			properties.put("stateID", state.getId());
			properties.put("stateName", state.getName());
			properties.put("stateDisplayable", state.getDisplayable());
			properties.put("statePublishable", state.getPublishable());
			properties.put("stateType", state.getType().name());
			properties.put("stateTypeTitle", state.getType().getTitle());
			properties.put("stateValue", state.getValue());
			properties.put("stateDefaultValue", state.getDefaultValue());
			if (stateOld != null) {
				properties.put("stateOldValue", stateOld.getValue());
			}
			
			// create new event and send to event admin
			Event decanterEvent = new Event(COLLECTOR_DECANTER_TOPIC_PREFIX+EventTopic.SYSTEM_MESSAGE.getValue(), properties);
			eventAdmin.sendEvent(decanterEvent);
		}
	}
	
	@Override
	public void handleSystemStateRemove(SystemState state) {
		// nothing to do here
	}
	
	/**
	 * Updates caches for rooms, flats and devices; synchronized, like their readers, as events
	 * arrive on several threads
	 */
	private synchronized void updateCache() {
		// remove references & clear caches
		deviceCache.clear();
		roomCache.clear();
		flatCache.clear();

		// check if data access is initialized
		if (this.dataAccess == null)
			return;

		// get all devices
		deviceCache.putAll(this.dataAccess.getDevicesAsMap());
		log.debug("Devices in cache: " + deviceCache.size());

		// get all rooms
		roomCache.putAll(this.dataAccess.getRoomsAsMap());
		log.debug("Rooms in cache: " + roomCache.size());
		
		// get all flats
		flatCache.putAll(this.dataAccess.getFlatsAsMap());
		log.debug("Flats in cache: " + flatCache.size());
	}

	/**
	 * Enriches properties with general data (like system id, etc.)
	 * @param properties map to fill with data
	 */
	private void enrichGeneral(Map<String, Object> properties) {
		
		// general information
		properties.put("type", "homer");
		// The host lookups below run on every event; if they fail, the host fields are just left
		// out.
		properties.put("systemID", this.homerSystemID);
		
		// Karaf name of the system (if set)
		String karafName = System.getProperty("karaf.name");
		if(karafName != null){
			properties.put("karafName", karafName);
		}
		
		// system hostname
		try {
			// getLocalHost is called separately for address and name, so both lookups are
			// repeated.
			properties.put("hostAddress", InetAddress.getLocalHost().getHostAddress());
			properties.put("hostName", InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
		}
	}
	
	/**
	 * Enriches properties with device specific values
	 * @param properties map to fill with data
	 * @param device device
	 */
	private synchronized void enrichDevice(Map<String, Object> properties, DBDevice device) {
		if(device == null)
			return;
		
		properties.put("deviceID", device.getId());
		properties.put("deviceType", device.getType().name());
		properties.put("deviceTypeTitle", device.getType().getTitle());
		properties.put("deviceTypeID", device.getType().getValue());
		properties.put("deviceCategoryType", device.getCategoryType().name());
		properties.put("deviceCategoryTypeID", device.getCategoryType().getValue());
		properties.put("deviceProtocol", device.getProtocol().name());
		properties.put("deviceProtocolTitle", device.getProtocol().getTitle());
		properties.put("deviceProtocolID", device.getProtocol().getValue());
		
		// Missing coordinates are sent as 0.0 so the location fields are always present; a real
		// origin position looks the same.
		if(device.getLocX() != null){
			properties.put("deviceLocationX", device.getLocX());
		}else{
			properties.put("deviceLocationX", 0d);
		}
		if(device.getLocY() != null){
			properties.put("deviceLocationY", device.getLocY());
		}else{
			properties.put("deviceLocationY", 0d);
		}
		if(device.getLocZ() != null){
			properties.put("deviceLocationZ", device.getLocZ());
		}else{
			properties.put("deviceLocationZ", 0d);
		}
		
		// add meta info from linked room if set
		if(roomCache.containsKey(device.getRoomId())){
			DBRoom room = roomCache.get(device.getRoomId());
			enrichRoom(properties, room);
		}
		
		// add meta info from linked flat if set
		if(flatCache.containsKey(device.getFlatId())){
			DBFlat flat = flatCache.get(device.getFlatId());
			enrichFlat(properties, flat);
		}
		
		// Meta values are put under their own key names after the fixed fields, so a meta key
		// named like a fixed field, e.g. "deviceID", replaces it; room and flat meta values follow
		// in the same way. A meta value that fails to convert is skipped.
		for(String key : device.getMetaValues().keySet()){
			try{
				properties.put(key, device.getMetaValue(key).getValue().toString());
			}catch(Throwable e){
				// skip
			}
		}
	}
	
	/**
	 * Enriches properties with device value data
	 * @param properties map to fill with data
	 * @param deviceValue device value
	 */
	private void enrichDeviceValue(Map<String, Object> properties, DeviceValue deviceValue) {
		if(deviceValue == null)
			return;
		
		// A null inner value throws here; in the message branches that is caught in handleEvent.
		properties.put("deviceValue", deviceValue.getValue().toString());
		properties.put("deviceValueType", deviceValue.getType().name());
	}
	
	/**
	 * Enriches properties with room specific values
	 * @param properties map to fill with data
	 * @param room room
	 */
	private void enrichRoom(Map<String, Object> properties, DBRoom room) {
		if(room == null)
			return;
		
		properties.put("roomID", room.getId());
		properties.put("roomType", room.getType().name());
		properties.put("roomTypeTitle", room.getType().getTitle());
		properties.put("roomTypeID", room.getType().getValue());
		if(room.getHeight() != null){
			properties.put("roomHeight", room.getHeight());
		}else{
			properties.put("roomHeight", 0d);
		}
		
		// add meta info
		for(String key : room.getMetaValues().keySet()){
			try{
				properties.put(key, room.getMetaValue(key).getValue().toString());
			}catch(Throwable e){
				// skip
			}
		}
	}
	
	/**
	 * Enriches properties with flat specific values
	 * @param properties map to fill with data
	 * @param flat flat
	 */
	private void enrichFlat(Map<String, Object> properties, DBFlat flat) {
		if(flat == null)
			return;
		
		properties.put("flatID", flat.getId());
		// Address and description are put even when null; a null value in the event properties
		// depends on how EventAdmin and Decanter handle it.
		properties.put("flatAddress", flat.getAddress());
		properties.put("flatDescription", flat.getDescription());
		
		// add meta info
		for(String key : flat.getMetaValues().keySet()){
			try{
				properties.put(key, flat.getMetaValue(key).getValue().toString());
			}catch(Throwable e){
				// skip
			}
		}
	}
}
