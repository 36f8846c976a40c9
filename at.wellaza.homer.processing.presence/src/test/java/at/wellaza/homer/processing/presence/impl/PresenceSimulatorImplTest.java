/*
 * Runs the presence simulator against the sample data with recording proxies in place of the
 * configuration admin, event admin and scheduler. The tests fill in configuration before calling
 * enable, then check which jobs were scheduled by name, which events were posted, and what happens
 * when a job runs, when reset is called and when disable is called. Time-dependent tests are
 * skipped near midnight or near the sunset-based span, because in those windows items would
 * switch, or be moved, differently.
 */
package at.wellaza.homer.processing.presence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ac.ait.hbs.homer.core.common.enumerations.BatteryStatus;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.stub.CoreConfigurationService;
import at.ac.ait.hbs.homer.core.stub.InMemoryDataAccess;
import at.wellaza.homer.processing.presence.Constants;
import at.wellaza.homer.processing.presence.model.ActuatorItem;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.karaf.scheduler.ScheduleOptions;
import org.apache.karaf.scheduler.Scheduler;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class PresenceSimulatorImplTest {

    /** Scheduled jobs by name, as a recording scheduler keeps them. */
    final Map<String, Runnable> jobs = new TreeMap<>();
    /**
     * Events the simulator posted, in posting order.
     */
    final List<Event> posted = new ArrayList<>();
    /**
     * The same table the configuration proxy hands out, so keys a test puts here are seen the next
     * time the simulator reads its configuration.
     */
    final Hashtable<String, Object> configuration = new Hashtable<>();
    final PresenceSimulatorImpl simulator = new PresenceSimulatorImpl();

    /**
     * The assumptions compare these strings as text, which orders times correctly only while the
     * format is zero-padded 24-hour, like "06:30".
     */
    static String time(LocalTime time) {
        return Constants.TIME_FORMAT.print(time);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(PresenceSimulatorImplTest.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    @Before
    public void setUp() {
        InMemoryDataAccess dataAccess = new InMemoryDataAccess();
        dataAccess.load(new File("../karaf/src/main/karaf/etc/homer-data.json"));
        CoreConfigurationService configurationService = new CoreConfigurationService();
        Hashtable<String, Object> core = new Hashtable<>();
        // The simulator then works on flat 1 of the sample data.
        core.put("flat.id", "1");
        configurationService.updated(core);
        configuration.put("weather.fallback.sunrise", "06:30");
        configuration.put("weather.fallback.sunset", "18:45");
        configuration.put("sensor.1.MDC_AI_FLAG_SENSOR_BUTTON_PRESSED", "on");

        // Every call on this Configuration returns the shared table, whichever method the
        // simulator uses.
        Configuration config = proxy(Configuration.class, (p, m, a) -> configuration);
        simulator.setConfigurationAdmin(proxy(ConfigurationAdmin.class, (p, m, a) -> config));
        simulator.setConfigurationService(configurationService);
        simulator.setDataAccess(dataAccess);
        // Any EventAdmin call records its first argument, so events that are posted and events
        // that are sent both end up in the list.
        simulator.setEventAdmin(proxy(EventAdmin.class, (p, m, a) -> posted.add((Event) a[0])));
        simulator.setScheduler(proxy(Scheduler.class, (p, m, a) -> {
            switch (m.getName()) {
                case "AT":
                    String[] name = new String[1];
                    // Options calls other than toString return the proxy itself, so calls can be
                    // chained; toString returns the recorded name, which schedule then uses as the
                    // job's key.
                    return proxy(ScheduleOptions.class, (p2, m2, a2) -> {
                        if (m2.getName().equals("name")) {
                            name[0] = (String) a2[0];
                        }
                        return m2.getName().equals("toString") ? name[0] : p2;
                    });
                case "schedule":
                    jobs.put(a[1].toString(), (Runnable) a[0]);
                    return null;
                case "unschedule":
                    // True only when a job under that name had been recorded, and a successful
                    // call removes it.
                    return jobs.remove(a[0]) != null;
                default:
                    return null;
            }
        }));
        simulator.init();
    }

    DeviceMessageType request(int index) {
        // Every request the tests expect is addressed to actuator 7; the returned type tells
        // whether it switched on or off.
        assertEquals(7, ((at.ac.ait.hbs.homer.core.common.model.DBActuator) posted.get(index).getProperty(EventProperties.DEVICE.name())).getId().intValue());
        return (DeviceMessageType) posted.get(index).getProperty(EventProperties.DEVICE_MESSAGE_TYPE.name());
    }

    @Test
    public void enablingSchedulesTheConfiguredItems() {
        // The sunset item "(<sunset>-30)+15" with fallback 18:45 runs from 18:15 to 18:30; near
        // that window it would switch at once and posted would not stay empty.
        Assume.assumeFalse(time(LocalTime.now()).compareTo("18:14") >= 0 && time(LocalTime.now()).compareTo("18:31") <= 0);
        // Seconds and milliseconds are zeroed so the time matches what the minute-precision format
        // round-trips and matches the job names, which print as HH:mm:ss.SSS.
        LocalTime start = LocalTime.now().plusHours(2).withSecondOfMinute(0).withMillisOfSecond(0);
        LocalTime end = start.plusMinutes(30);
        configuration.put("actuator.7.MDC_AI_FLAG_SENSOR_SWITCH_ON", time(start) + "-" + time(end) + ", 25:00, (<sunset>-30)+15");
        // Actuator 99, the invalid 25:00 and the key without a known message type are all expected
        // to be left out, which leaves two items.
        configuration.put("actuator.99.MDC_AI_FLAG_SENSOR_SWITCH_ON", "10:00");
        configuration.put("actuator.7.SWITCH_ON", "10:00");
        assertFalse(simulator.isEnabled());
        simulator.enable();
        assertTrue(simulator.isEnabled());
        assertEquals(1, simulator.getSensorItems().size());
        assertTrue(jobs.toString(), jobs.containsKey("actuator-7-start-" + start) && jobs.containsKey("actuator-7-end-" + end));
        assertTrue(jobs.toString(), jobs.containsKey("actuator-7-start-18:15:00.000") && jobs.containsKey("actuator-7-end-18:30:00.000"));
        assertEquals(2, simulator.getActuatorItems().size());
        assertTrue(posted.isEmpty());

        posted.clear();
        // Running both jobs should post ON at the start, then OFF, the opposite type, at the end.
        jobs.get("actuator-7-start-" + start).run();
        jobs.get("actuator-7-end-" + end).run();
        assertEquals(DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON, request(0));
        assertEquals(DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF, request(1));

        simulator.disable();
        // disable unschedules every job it scheduled.
        assertTrue(jobs.toString(), jobs.isEmpty());
    }

    @Test
    public void anItemWithinItsSpanIsSwitchedAtOnceAndResetPostsTheCalculatedStates() {
        LocalTime now = LocalTime.now();
        // Keeps now - 1 min and now + 8 min on the same day, so no span wraps past midnight.
        Assume.assumeTrue(time(now).compareTo("00:05") > 0 && time(now).compareTo("23:50") < 0);
        // The first span (now - 1 to now + 2) already contains now, so enable switches it on at
        // once; the second span starts in five minutes.
        configuration.put("actuator.7.MDC_AI_FLAG_SENSOR_SWITCH_ON", time(now.minusMinutes(1)) + "+3, " + time(now.plusMinutes(5)) + "+3");
        simulator.enable();
        assertEquals(1, posted.size());
        assertEquals(DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON, request(0));
        assertEquals(3, jobs.size());

        posted.clear();
        simulator.reset();
        assertEquals(2, posted.size());
        // reset posts its two states in no fixed order, so the ON event's index is found first.
        int on = request(0) == DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON ? 0 : 1;
        assertEquals(DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON, request(on));
        assertEquals(DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF, request(1 - on));
    }

    @Test
    public void eachKeysItemsAreScheduledOnceAndARandomizedSpanStillCrossesMidnight() {
        LocalTime now = LocalTime.now();
        Assume.assumeTrue(time(now).compareTo("00:05") > 0 && time(now).compareTo("23:50") < 0);
        // The same spec for actuators 7 and 8; each key's items are expected to produce one post
        // each.
        configuration.put("actuator.7.MDC_AI_FLAG_SENSOR_SWITCH_ON", time(now.minusMinutes(1)) + "+3");
        configuration.put("actuator.8.MDC_AI_FLAG_SENSOR_SWITCH_ON", time(now.minusMinutes(1)) + "+3");
        // This span, 22:00 to 02:00, crosses midnight; the item's end must still come out before
        // 02:11.
        configuration.put("actuator.8.MDC_AI_FLAG_SENSOR_SWITCH_OFF.10", "22:00-02:00");
        simulator.enable();
        assertEquals(2, posted.size());
        for (ActuatorItem item : simulator.getActuatorItems()) {
            if (item.getDeviceMessageType() == DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF) {
                assertTrue(item.toString(), item.getEndTime().isBefore(new LocalTime(2, 11)));
            }
        }
    }

    @Test
    public void aSensorMessageSwitchesTheSimulatorOn() throws Exception {
        // Applies the configuration without enabling, so only a matching sensor message can switch
        // the simulator on.
        simulator.updated(configuration);
        DBMessage other = new DBMessage(2, DateTime.now(), DeviceMessageType.MDC_AI_FLAG_SENSOR_TEMPERATURE_READING, BatteryStatus.NO_CONDITION_DETECTED);
        simulator.handleEvent(EventBuilder.createDeviceMessageEvent(other));
        assertFalse(simulator.isEnabled());
        // Device 1 with BUTTON_PRESSED matches the sensor key set in setUp, so this message
        // enables the simulator.
        DBMessage pressed = new DBMessage(1, DateTime.now(), DeviceMessageType.MDC_AI_FLAG_SENSOR_BUTTON_PRESSED, BatteryStatus.NO_CONDITION_DETECTED);
        simulator.handleEvent(EventBuilder.createDeviceMessageEvent(pressed));
        assertTrue(simulator.isEnabled());
        // The sunset variable takes the configured fallback value.
        assertEquals("18:45", simulator.getVariables().get("sunset"));
    }
}
