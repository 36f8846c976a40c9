/*
 * Tests ToughSwitchHardware against a local ToughSwitchDevice server that keeps a state for each
 * of its ports. The test's Hashtable holds host, port, credentials and a voltage for ports 3 and
 * 5. It reaches the hardware through a ConfigurationAdmin proxy that returns a Configuration
 * proxy, and every call on that returns the table. start() builds new hardware and calls init, so
 * each test can change the table first. request() clears the recorded events and sends an actuator
 * request for a device from the shared data file. Tests cover port and whole-switch actuators,
 * status posting, a wrong password and an invalid MAC.
 */
package at.wellaza.homer.hwabstraction.toughswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.model.DBActuator;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.stub.InMemoryDataAccess;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import stubs.servers.ToughSwitchDevice;

/** Through init and handleEvent against the device stand-in (MAC 00:27:22:AB:CD:EF, hardware id 11259375). */
public class ToughSwitchHardwareTest {

    /**
     * The device server accepts only this user and password and reports this MAC.
     */
    private final ToughSwitchDevice device = new ToughSwitchDevice("00:27:22:AB:CD:EF", "ubnt", "secret");
    private final List<Event> posted = new ArrayList<>();
    private final InMemoryDataAccess dataAccess = new InMemoryDataAccess();
    private final Hashtable<String, Object> configuration = new Hashtable<>();
    private ToughSwitchHardware hardware;

    @Before
    public void setUp() throws Exception {
        configuration.put("ip.host", "127.0.0.1");
        // start(0) binds a free port and returns its number, which the configuration needs as a
        // string.
        configuration.put("ip.port", String.valueOf(device.start(0)));
        configuration.put("username", "ubnt");
        configuration.put("password", "secret");
        // Ports 3 and 5 get 24v as their switched-on state; port 4 is not configured and keeps the
        // device's 48v unless every port is switched.
        configuration.put("port.3", "24v");
        configuration.put("port.5", "24v");
        dataAccess.load(new File("../karaf/src/main/karaf/etc/homer-data.json"));
    }

    @After
    public void tearDown() {
        hardware.destroy();
        device.stop();
    }

    private void start() {
        // The Configuration proxy returns the table for any method, so whatever properties call
        // the hardware makes yields the live table.
        Configuration config = (Configuration) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Configuration.class },
                (proxy, method, args) -> configuration);
        // New hardware per start, so init reads the table as it stands at that moment, e.g. after
        // a test changes the password.
        hardware = new ToughSwitchHardware();
        hardware.setConfigurationAdmin((ConfigurationAdmin) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ConfigurationAdmin.class }, (proxy, method, args) -> config));
        hardware.setDataAccess(dataAccess);
        hardware.setEventAdmin((EventAdmin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EventAdmin.class },
                (proxy, method, args) -> posted.add((Event) args[0])));
        hardware.init();
    }

    private void request(int actuatorId, DeviceMessageType type) {
        // Clearing first makes message(0) the reply to this request alone.
        posted.clear();
        hardware.handleEvent(EventBuilder.createActuatorRequestEvent((DBActuator) dataAccess.getDevicesAsMap().get(actuatorId), type));
    }

    private DBMessage message(int index) {
        return (DBMessage) posted.get(index).getProperty(EventProperties.MESSAGE.name());
    }

    @Test
    public void portActuatorSwitchesItsPort() {
        start();
        // Actuator 7 is bound to port 3: off switches only that port, leaves port 4 at 48v and
        // posts a switch-off message for device 7.
        request(7, DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF);
        assertEquals("off", device.getPort(3));
        assertEquals("48v", device.getPort(4));
        assertEquals(DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF, message(0).getMessageType());
        assertEquals(Integer.valueOf(7), message(0).getDeviceId());
        request(7, DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON);
        // Switching on restores the configured 24v, not the device's 48v.
        assertEquals("24v", device.getPort(3));
    }

    @Test
    public void switchActuatorSwitchesItsPortOrAllPorts() {
        start();
        // Actuator 8 is bound to port 5, and port 4 stays untouched.
        request(8, DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF);
        assertEquals("off", device.getPort(5));
        assertEquals("48v", device.getPort(4));

        // With DEVICE_HARDWAREID2 set to 9, the same off request switches all eight ports off.
        dataAccess.getDevicesAsMap().get(8).setMetaValue("DEVICE_HARDWAREID2", 9);
        request(8, DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF);
        for (int port = 1; port <= 8; port++) {
            assertEquals("off", device.getPort(port));
        }
        // Switching on again restores only configured ports 3 and 5; port 4 stays off, and only
        // one status message is posted.
        request(8, DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON);
        assertEquals("24v", device.getPort(3));
        assertEquals("24v", device.getPort(5));
        assertEquals("off", device.getPort(4));
        assertEquals(1, posted.size());
    }

    @Test
    public void postsTheStatusOfEveryCachedActuator() {
        start();
        request(7, DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF);
        posted.clear();
        // A configuration change makes the hardware post one status per cached actuator: device 7
        // is off from the earlier request, and the other is on.
        hardware.handleEvent(EventBuilder.createDevicesConfigurationChangeMessageEvent());
        assertEquals(2, posted.size());
        for (Event event : posted) {
            DBMessage status = (DBMessage) event.getProperty(EventProperties.MESSAGE.name());
            assertEquals(status.getDeviceId() == 7 ? DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_OFF : DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON,
                    status.getMessageType());
        }
    }

    @Test
    public void wrongPasswordLeavesThePortsAlone() {
        // With the wrong password init posts nothing.
        configuration.put("password", "wrong");
        start();
        assertTrue(posted.isEmpty());
    }

    @Test
    public void aSwitchWithAnInvalidMacIsLeftAlone() throws Exception {
        // A switch reporting a three-byte MAC is ignored; stopping it in finally closes its server
        // even when start() throws.
        ToughSwitchDevice invalid = new ToughSwitchDevice("00:27:22", "ubnt", "secret");
        configuration.put("ip.port", String.valueOf(invalid.start(0)));
        try {
            start();
        } finally {
            invalid.stop();
        }
        assertTrue(posted.isEmpty());
    }
}
