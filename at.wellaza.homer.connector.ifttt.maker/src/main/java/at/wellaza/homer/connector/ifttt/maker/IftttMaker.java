/*
 * Forwards home-control events and system-state changes to the IFTTT Maker webhook service.
 * handleEvent drops framework topics and applies the topic filter, plus the device filter for
 * device messages, then posts up to three Maker events per message. handleSystemStateSet and
 * handleSystemStateRemove do the same for blackboard state changes under the state filter. Every
 * post goes through sendMakerRequest, which builds a JSON body of value1..value3 and a trigger URL
 * from the event name and key, then calls HttpUtil. The device cache is filled from dataAccess at
 * init and on configuration-change events, and supplies device labels.
 */
package at.wellaza.homer.connector.ifttt.maker;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.enumerations.MetaKey;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.event.util.EventTopicMatcher;
import at.ac.ait.hbs.homer.core.common.event.util.EventUtil;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.common.scenario.SystemState;
import at.ac.ait.hbs.homer.core.common.systemstate.SystemStateBlackboard;
import at.ac.ait.hbs.homer.core.common.systemstate.SystemStateListener;
import at.ac.ait.hbs.homer.core.common.util.PropertyUtil;
import at.wellaza.homer.connector.ifttt.maker.util.HttpUtil;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class IftttMaker implements EventHandler, SystemStateListener {

    /** Consts */
    private final static Logger log = Logger.getLogger(IftttMaker.class);
    /**
     * Topic prefixes whose events are ignored before any filtering; filled once in the static
     * initializer.
     */
    private final static List<String> excludeTopics = new ArrayList<String>();

    /**
     * Every Maker event name starts with this prefix, e.g. homer-device-message.
     */
    private final static String IFTTT_EVENT_PREFIX = "homer-";
    /**
     * A filter entry equal to this after trimming means no restriction.
     */
    private final static String IFTTT_FILTER_ALL = "*";

    private DataAccess dataAccess;
    private SystemStateBlackboard systemStateBlackboard;

    /** Variables */
    private String makerKey;
    /**
     * Entries are stored untrimmed by setTopicFilter and trimmed on comparison; while the list has
     * no entries, handleEvent forwards nothing.
     */
    private final List<String> topicFilter = new ArrayList<String>();
    /**
     * Unlike the topic filter, an empty list here means messages from every device are forwarded.
     */
    private final List<Integer> deviceFilter = new ArrayList<Integer>();
    /**
     * Maps device id to device; used only to look up the label sent as value2, and rebuilt by
     * updateDeviceCache.
     */
    private final Map<Integer, DBDevice> deviceCache = new HashMap<Integer, DBDevice>();

    /**
     * Empty means every state name is forwarded.
     */
    private final List<String> stateFilter = new ArrayList<String>();
    /**
     * Inserted right after 'state-message' or 'state-remove' in state event names; never null,
     * because setStateSuffix maps null to an empty string.
     */
    private String stateSuffix = "";

    /** Static initializer */
    static {
        excludeTopics.add("org/osgi/service/");
        excludeTopics.add("org/osgi/framework/");
        excludeTopics.add("org/apache/karaf/");
    }

    /** Constructor */
    public IftttMaker() {
        log.info("Initializing " + this.getClass().getSimpleName());
    }

    /** OSGi lifecycle */
    public void init() {
        // setBlackBoard must be called beforehand, since addListener is invoked on that field;
        // without setDataAccess the cache simply stays empty.
        log.info("Starting " + this.getClass().getSimpleName());

        log.debug("Loading device cache");
        updateDeviceCache();

        // Start system state blackboard listener
        this.systemStateBlackboard.addListener(this);
    }

    /**
     * Unregisters the listener added in init, so the same blackboard must still be set.
     */
    public void destroy() {
        log.info("Stopping " + this.getClass().getSimpleName());

        // Stop system state blackboard listener
        this.systemStateBlackboard.removeListener(this);
    }

    public void handleEvent(Event event) {

        String topic = event.getTopic();

        // The cache reload runs before the exclusion and topic checks, so labels stay current even
        // when this topic itself is not forwarded.
        if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE)) {
            // Reload device cache
            log.debug("Reloading device cache");
            this.updateDeviceCache();
        }

        // Exclude some topics
        for (String excludeTopic : excludeTopics) {
            if (topic.startsWith(excludeTopic)) {
                return;
            }
        }

        // Becomes true when any filter entry is '*' or matches the topic via EventTopicMatcher,
        // and stays false when the filter list has no entries.
        boolean resume = false;
        // Check event topic against forward filter definition
        for (String item : topicFilter) {
            if (IFTTT_FILTER_ALL.equals(item.trim())) {
                // All allowed
                resume = true;
                break;
            }

            if (EventTopicMatcher.isMatch(topic, item.trim())) {
                // Event allowed
                resume = true;
                break;
            }
        }

        if (!resume) {
            // Not matching topic filter
            return;
        }

        // Incomplete events are dropped before any property is read.
        if (!EventUtil.isEventComplete(event)) {
            return;
        }

        // Failures inside this block are logged and do not propagate out of handleEvent.
        try {
            if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICE_MESSAGE)) {
                DBMessage message = (DBMessage) event.getProperty(EventProperties.MESSAGE.name());

                // Example: device id 7 with message type title OPEN produces homer-device-message,
                // homer-device-message-7 and homer-device-message-7-OPEN, each with value1 '7',
                // value2 the label and value3 'OPEN'.
                if (this.deviceFilter.size() == 0 || deviceFilter.contains(message.getDeviceId())) {

                    // Get device label
                    String deviceLabel = "";
                    // The label stays empty when the device is not cached or has no label meta
                    // value.
                    if (this.deviceCache.containsKey(message.getDeviceId())) {
                        DBDevice device = this.deviceCache.get(message.getDeviceId());
                        if (device.hasMetaValue(MetaKey.DEVICE_LABEL)) {
                            deviceLabel = device.getStringMetaValue(MetaKey.DEVICE_LABEL);
                        }
                    }

                    // Forward message to IFTTT as generic message (Will trigger every messages of any device)
                    this.sendMakerRequest(IFTTT_EVENT_PREFIX + "device-message", Integer.toString(message.getDeviceId()), deviceLabel,
                            message.getMessageType().getTitle());
                    // Forward message to IFTTT as specific message (Will only trigger every messages of the given device)
                    this.sendMakerRequest(IFTTT_EVENT_PREFIX + "device-message" + '-' + Integer.toString(message.getDeviceId()), Integer.toString(message
                            .getDeviceId()), deviceLabel, message.getMessageType().getTitle());
                    // Forward message to IFTTT as fully specific message (Will only trigger every messages of the given device if type is also matching)
                    this.sendMakerRequest(IFTTT_EVENT_PREFIX + "device-message" + '-' + Integer.toString(message.getDeviceId()) + '-'
                            + message.getMessageType().getTitle(), Integer.toString(message.getDeviceId()), deviceLabel, message.getMessageType().getTitle());
                }
            }
            else if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE)) {
                // Forward 'device configuration change' to IFTTT
                this.sendMakerRequest(IFTTT_EVENT_PREFIX + "device-configuration-change");
            }
        }
        catch (Throwable ex) {
            log.error("Error while processing incoming event", ex);
        }
    }

    /**
     * With suffix '-home', name 'mode' and value 'away', this posts homer-state-message-home,
     * homer-state-message-home-mode and homer-state-message-home-mode-away, each with value1 the
     * state id, value2 the name and value3 the value.
     */
    public void handleSystemStateSet(SystemState state, SystemState stateOld) {
        if (state != null) {
            if (this.stateFilter.size() == 0 || this.stateFilter.contains(state.getName())) {
                // Forward system state to IFTTT as generic state (Will trigger on every system state in any system state)
                this.sendMakerRequest(IFTTT_EVENT_PREFIX + "state-message" + stateSuffix, Integer.toString(state.getId()), state.getName(), state.getValue());
                // Forward system state to IFTTT as specific state (Will trigger on given system state in any system state)
                this.sendMakerRequest(IFTTT_EVENT_PREFIX + "state-message" + stateSuffix + '-' + state.getName(), Integer.toString(state.getId()), state
                        .getName(), state.getValue());
                // Forward system state to IFTTT as specific and given state (Will trigger on given system state if value matches)
                this.sendMakerRequest(IFTTT_EVENT_PREFIX + "state-message" + stateSuffix + '-' + state.getName() + '-' + state.getValue(),
                        Integer.toString(state.getId()), state.getName(), state.getValue());
            }
        }
    }

    /**
     * Removal sends only the generic event under the same state filter, e.g.
     * homer-state-remove-home for suffix '-home'.
     */
    public void handleSystemStateRemove(SystemState state) {
        if (state != null) {
            if (this.stateFilter.size() == 0 || this.stateFilter.contains(state.getName())) {
                // Forward system state 'remove' to IFTTT
                this.sendMakerRequest(IFTTT_EVENT_PREFIX + "state-remove" + stateSuffix, Integer.toString(state.getId()), state.getName(), state.getValue());
            }
        }
    }

    /** Setter-Methods */
    public final void setDataAccess(final DataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }

    public final void setBlackBoard(final SystemStateBlackboard blackBoard) {
        this.systemStateBlackboard = blackBoard;
    }

    public final void setMakerKey(final String makerKey) {
        // getMakerURL appends the stored key to the URL without encoding.
        this.makerKey = PropertyUtil.sanitizeValue(makerKey);
    }

    public final void setTopicFilter(final String topicFilter) {
        this.topicFilter.clear();
        // Splits on commas without trimming; handleEvent trims each entry when comparing.
        this.topicFilter.addAll(Arrays.asList(topicFilter.split(",")));
    }

    /**
     * Parses a comma list of device ids, so ' 3, 5,3' gives [3, 5]. Duplicates are skipped and
     * entries that fail to parse are ignored silently. A '*' entry clears everything collected so
     * far and stops parsing, so '3,*,5' means all devices.
     */
    public final void setDeviceFilter(final String deviceFilter) {
        this.deviceFilter.clear();

        try {
            for (String device : Arrays.asList(deviceFilter.split(","))) {
                if (IFTTT_FILTER_ALL.equals(device.trim())) {
                    log.debug("Reset filter");
                    this.deviceFilter.clear();
                    break;
                }
                else {
                    try {
                        Integer deviceId = Integer.parseInt(device.trim());
                        if (deviceId != null && !this.deviceFilter.contains(deviceId)) {
                            this.deviceFilter.add(deviceId);
                            log.debug("Device filter: Add: '" + deviceId + "'");
                        }
                    }
                    catch (Throwable ex) {
                    }
                }
            }
        }
        catch (Throwable ex) {
            log.error("Device filter: Parsing error", ex);
        }
    }

    /**
     * Follows the same rules as setDeviceFilter, but with trimmed state names instead of ids:
     * duplicates are skipped, and '*' clears the list and ends parsing.
     */
    public final void setStateFilter(final String stateFilter) {
        this.stateFilter.clear();

        try {
            for (String state : Arrays.asList(stateFilter.split(","))) {
                if (IFTTT_FILTER_ALL.equals(state.trim())) {
                    log.debug("Reset filter");
                    this.stateFilter.clear();
                    break;
                }
                else {
                    try {
                        if (state != null && !this.stateFilter.contains(state.trim())) {
                            this.stateFilter.add(state.trim());
                            log.debug("State filter: Add: '" + state.trim() + "'");
                        }
                    }
                    catch (Throwable ex) {
                    }
                }
            }
        }
        catch (Throwable ex) {
            log.error("State filter: Parsing error", ex);
        }
    }

    public final void setStateSuffix(final String stateSuffix) {
        // Null is stored as empty, so concatenation never puts the text 'null' into event names.
        if (stateSuffix != null) {
            this.stateSuffix = stateSuffix;
        }
        else {
            this.stateSuffix = "";
        }
    }

    /** Private methods */
    private String getMakerURL(String eventName) {
        try {
            // The event name is URL-encoded, so a space in a message title becomes '+'. Java
            // requires UTF-8 support, so the null fallback only satisfies the checked exception.
            return "https://maker.ifttt.com/trigger/" + URLEncoder.encode(eventName, "UTF-8") + "/with/key/" + this.makerKey;
        }
        catch (UnsupportedEncodingException ex) {
            log.error("Error assembling url", ex);
        }
        return null;
    }

    /**
     * Used only to build the debug log text.
     */
    private String replaceNullValues(String value) {
        if (value != null) {
            return value;
        }
        return "";
    }

    /**
     * Null values are left out of the map, so the parameterless sendMakerRequest posts '{}'.
     */
    private String getMakerJSON(String value1, String value2, String value3) {
        Gson gson = new Gson();
        Map<String, String> values = new HashMap<String, String>();

        if (value1 != null) {
            values.put("value1", value1);
        }
        if (value2 != null) {
            values.put("value2", value2);
        }
        if (value3 != null) {
            values.put("value3", value3);
        }

        return gson.toJson(values);
    }

    private String sendMakerRequest(String eventName) {
        return this.sendMakerRequest(eventName, null, null, null);
    }

    /**
     * Always sends a POST, since a JSON entity is always attached. Returns the response body from
     * HttpUtil, or null when the URL could not be built or the request failed; callers in this
     * class ignore the result.
     */
    private String sendMakerRequest(String eventName, String value1, String value2, String value3) {
        log.debug("Send event '" + eventName + "' with values: '" + replaceNullValues(value1) + "', '" + replaceNullValues(value2) + "', '"
                + replaceNullValues(value3) + "'");
        final AbstractHttpEntity entity = new StringEntity(getMakerJSON(value1, value2, value3), ContentType.APPLICATION_JSON);
        String url = getMakerURL(eventName);
        if (url != null) {
            return HttpUtil.getStringResponse(url, entity);
        }
        return null;
    }

    private void updateDeviceCache() {

        // The cache is cleared first, so without dataAccess it ends empty and all labels are sent
        // as empty strings.
        this.deviceCache.clear();

        if (this.dataAccess == null) {
            return;
        }
        this.deviceCache.putAll(this.dataAccess.getDevicesAsMap());
        log.debug("Devices in cache: " + this.deviceCache.size());
    }
}
