/*
 * Tests Collector, which reposts core events under topics prefixed with decanter/collect/homer/,
 * through an EventAdmin proxy that appends each event it is given to a list. setUp gives the
 * collector the shared data file, a configuration service holding a system id, a blackboard and a
 * comma-separated topic filter, then calls init. One test checks that a device message gains
 * device, room and flat properties. Another checks which topics get through and what an event
 * without a type is marked as. The last checks that blackboard changes are reposted with their
 * previous value and that removals are not.
 */
package at.wellaza.homer.decanter.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ac.ait.hbs.homer.core.common.enumerations.BatteryStatus;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.stub.CoreConfigurationService;
import at.ac.ait.hbs.homer.core.stub.CoreSystemStateBlackboard;
import at.ac.ait.hbs.homer.core.stub.InMemoryDataAccess;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class CollectorTest {

    /**
     * The proxy appends on the calling thread, so the list can be asserted right after handleEvent
     * or blackboard.updated returns.
     */
    private final List<Event> sent = new ArrayList<>();
    private final CoreSystemStateBlackboard blackboard = new CoreSystemStateBlackboard();
    private final Collector collector = new Collector();

    @Before
    public void setUp() {
        InMemoryDataAccess dataAccess = new InMemoryDataAccess();
        dataAccess.load(new File("../karaf/src/main/karaf/etc/homer-data.json"));
        CoreConfigurationService configuration = new CoreConfigurationService();
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("system.id", "homer-test");
        // The configured system.id comes back as the systemID property of every reposted event.
        configuration.updated(properties);
        collector.setBlackBoard(blackboard);
        collector.setConfigurationService(configuration);
        collector.setDataAccess(dataAccess);
        // Every EventAdmin method routes to this handler and records its first argument, so
        // postEvent and sendEvent both count.
        collector.setEventAdmin((EventAdmin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EventAdmin.class },
                (proxy, method, args) -> sent.add((Event) args[0])));
        // Two wildcard patterns in one comma-separated string; init is called after this so it can
        // read them.
        collector.setTopics("at/ac/ait/hbs/homer/*, org/osgi/*");
        collector.init();
    }

    @Test
    public void repostsADeviceMessageWithDeviceRoomAndFlat() {
        // A fixed timestamp of 1000 ms lets the repost's messageTimestamp be checked exactly as
        // 1000L.
        DBMessage message = new DBMessage(2, new DateTime(1000L), DeviceMessageType.MDC_AI_FLAG_SENSOR_TEMPERATURE_READING, BatteryStatus.NO_CONDITION_DETECTED);
        collector.handleEvent(EventBuilder.createDeviceMessageEvent(message));
        assertEquals(1, sent.size());
        Event event = sent.get(0);
        // The new topic is the fixed prefix followed by the original device message topic.
        assertEquals("decanter/collect/homer/at/ac/ait/hbs/homer/event/homecontrol/device/message", event.getTopic());
        assertEquals("homer", event.getProperty("type"));
        assertEquals("homer-test", event.getProperty("systemID"));
        assertEquals(2, event.getProperty("messageID"));
        assertEquals("Temperature reading", event.getProperty("messageTypeTitle"));
        assertEquals(1000L, event.getProperty("messageTimestamp"));
        // Device type and label come from device 2 in the data file, room id and label from its
        // room, and the address from its flat.
        assertEquals("MDC_AI_TYPE_SENSOR_TEMP", event.getProperty("deviceType"));
        assertEquals("Living room temperature", event.getProperty("DEVICE_LABEL"));
        assertEquals(1, event.getProperty("roomID"));
        assertEquals("Living room", event.getProperty("ROOM_LABEL"));
        assertEquals("Giefinggasse 4, Vienna", event.getProperty("flatAddress"));
    }

    @Test
    public void forwardsOnlyTopicsThatPassTheFilters() {
        collector.handleEvent(new Event("org/osgi/service/log/LogEntry/LOG_INFO", new HashMap<String, Object>()));
        collector.handleEvent(new Event("decanter/collect/homer/x", new HashMap<String, Object>()));
        collector.handleEvent(new Event("other/topic", new HashMap<String, Object>()));
        assertTrue(sent.isEmpty());
        HashMap<String, Object> properties = new HashMap<>();
        // A "type" property that is present but null gets eventType "eventadmin" in the repost,
        // while the other properties, such as answer=42, are copied unchanged.
        properties.put("type", null);
        properties.put("answer", 42);
        collector.handleEvent(new Event("at/ac/ait/hbs/homer/event/custom", properties));
        assertEquals("eventadmin", sent.get(0).getProperty("eventType"));
        assertEquals(42, sent.get(0).getProperty("answer"));
    }

    @Test
    public void repostsSystemStates() {
        Hashtable<String, Object> states = new Hashtable<>();
        states.put("mode", "home");
        blackboard.updated(states);
        // The same table is changed and passed again, so stateOldValue "home" must come from the
        // blackboard's own record of the previous update.
        states.put("mode", "away");
        blackboard.updated(states);
        assertEquals(2, sent.size());
        Event event = sent.get(1);
        assertEquals("decanter/collect/homer/at/ac/ait/hbs/homer/event/system/message", event.getTopic());
        assertEquals("mode", event.getProperty("stateName"));
        assertEquals("away", event.getProperty("stateValue"));
        assertEquals("home", event.getProperty("stateOldValue"));
        // Clearing every state adds no event; the count stays at the two from the updates.
        blackboard.updated(new Hashtable<String, Object>());
        assertEquals(2, sent.size());
    }
}
