/*
 * Builds a real PresenceSimulatorImpl over the in-memory sample data for flat 1, drives the
 * presence shell commands against it, and asserts on the console text. Every OSGi collaborator is
 * a dynamic proxy made by proxy: ConfigurationAdmin returns a Configuration whose methods all
 * return the property table, EventAdmin does nothing, and the Scheduler is stubbed for scheduling.
 * setUp calls init and then enable, so each test starts with an enabled simulator, and command
 * attaches that simulator and a Session whose console writes into the shared buffer.
 */
package at.wellaza.homer.shell.presence.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.model.DBActuator;
import at.ac.ait.hbs.homer.core.stub.CoreConfigurationService;
import at.ac.ait.hbs.homer.core.stub.InMemoryDataAccess;
import at.wellaza.homer.processing.presence.PresenceSimulator;
import at.wellaza.homer.processing.presence.impl.PresenceSimulatorImpl;
import at.wellaza.homer.processing.presence.model.ActuatorItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.apache.karaf.scheduler.ScheduleOptions;
import org.apache.karaf.scheduler.Scheduler;
import org.apache.karaf.shell.api.console.Session;
import org.joda.time.LocalTime;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.EventAdmin;

/** The presence commands on the simulator with the sample devices and a schedule in the evening. */
public class PresenceCommandsTest {

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final PresenceSimulatorImpl simulator = new PresenceSimulatorImpl();

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        // The unchecked cast holds because the proxy implements exactly the one interface passed
        // as type.
        return (T) Proxy.newProxyInstance(PresenceCommandsTest.class.getClassLoader(), new Class<?>[] { type }, handler);
    }

    @Before
    public void setUp() throws Exception {
        InMemoryDataAccess dataAccess = new InMemoryDataAccess();
        dataAccess.load(new File("../karaf/src/main/karaf/etc/homer-data.json"));
        CoreConfigurationService configurationService = new CoreConfigurationService();
        Hashtable<String, Object> core = new Hashtable<>();
        core.put("flat.id", "1");
        configurationService.updated(core);
        Hashtable<String, Object> configuration = new Hashtable<>();
        // These two times are what PresenceVariables later shows as sunrise and sunset.
        configuration.put("weather.fallback.sunrise", "06:30");
        configuration.put("weather.fallback.sunset", "18:45");
        // Actuator 7 gets two spans: (<sunset>+75) works out to 18:45 plus 75 minutes, which is
        // 20:00, ending at 23:00, and 23:30+15 runs from 23:30 to 23:45; these are the rows the
        // list test expects.
        configuration.put("actuator.7.MDC_AI_FLAG_SENSOR_SWITCH_ON", "(<sunset>+75)-23:00, 23:30+15");
        // Actuator 8 gets a single time, which the day view still marks with a run of x.
        configuration.put("actuator.8.MDC_AI_FLAG_SENSOR_SWITCH_ON", "10:00");
        Configuration config = proxy(Configuration.class, (p, m, a) -> configuration);
        simulator.setConfigurationAdmin(proxy(ConfigurationAdmin.class, (p, m, a) -> config));
        simulator.setConfigurationService(configurationService);
        simulator.setDataAccess(dataAccess);
        simulator.setEventAdmin(proxy(EventAdmin.class, (p, m, a) -> null));
        // AT returns a ScheduleOptions whose methods all return the options proxy itself, so
        // chained builder calls work; unschedule reports success, and other calls return null.
        simulator.setScheduler(proxy(Scheduler.class, (p, m, a) -> m.getName().equals("AT") ? proxy(ScheduleOptions.class, (p2, m2, a2) -> p2)
                : m.getName().equals("unschedule") ? Boolean.TRUE : null));
        simulator.init();
        simulator.enable();
    }

    private <T extends CommandSupport> T command(T command) {
        command.setPresenceSimulator(simulator);
        command.setSession(proxy(Session.class, (p, m, a) -> m.getName().equals("getConsole") ? new PrintStream(console, true) : null));
        return command;
    }

    @Test
    public void listShowsEachItemAsTableAndDay() throws Exception {
        command(new PresenceList()).execute();
        String table = console.toString();
        // Table rows hold the device id, action, start and end, with padded columns separated by
        // bars; the computed 20:00 must appear.
        assertTrue(table, table.matches("(?s).*7 +\\| Switch on \\| 20:00 +\\| 23:00.*7 +\\| Switch on \\| 23:30 +\\| 23:45.*"));

        console.reset();
        PresenceList visual = command(new PresenceList());
        visual.visualMode = true;
        visual.execute();
        String day = console.toString();
        assertTrue(day, day.contains("00:00") && day.contains("23:59") && day.contains("7") && day.contains("Switch on"));
        // Visual mode prints a day from 00:00 to 23:59 and marks item 8's slot with a run of x
        // between bars.
        assertTrue(day, day.matches("(?s).*\n8 +Switch on +\\| +x+ +\\|.*"));
    }

    @Test
    public void anItemWithoutMessageTypeIsListedAsUnknown() throws Exception {
        DBActuator lamp = simulator.getActuatorItems().get(0).getDevice();
        // An item with a null message type sits next to a normal one, both on the first actuator
        // taken from the real simulator.
        List<ActuatorItem> items = new ArrayList<>(Arrays.asList(new ActuatorItem(lamp, null, new LocalTime(10, 0), new LocalTime(11, 0)),
                new ActuatorItem(lamp, DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON, new LocalTime(12, 0), new LocalTime(13, 0))));
        // This replacement simulator returns the list from every method, so getActuatorItems
        // yields it.
        PresenceSimulator withoutType = proxy(PresenceSimulator.class, (p, m, a) -> items);
        PresenceList table = command(new PresenceList());
        PresenceList visual = command(new PresenceList());
        SimulatorList simulatorTable = command(new SimulatorList());
        SimulatorList simulatorVisual = command(new SimulatorList());
        visual.visualMode = true;
        simulatorVisual.visualMode = true;
        for (CommandSupport command : new CommandSupport[] { table, visual, simulatorTable, simulatorVisual }) {
            command.setPresenceSimulator(withoutType);
            command.execute();
        }
        String out = console.toString();
        // Each of the four outputs shows the null type as ---, and the SimulatorList table also
        // names the device label.
        assertTrue(out, out.matches("(?s).*\n7 +\\| --- .*\n7 +--- .*\n7 Floor lamp \\(PoE port 3\\) +\\| --- .*\n7 +--- .*"));
    }

    @Test
    public void simulatorListShowsTheDeviceLabel() throws Exception {
        command(new SimulatorList()).execute();
        assertTrue(console.toString(), console.toString().contains("7 Floor lamp (PoE port 3)"));
        SimulatorList visual = command(new SimulatorList());
        visual.visualMode = true;
        visual.execute();
        assertTrue(console.toString(), console.toString().matches("(?s).*\n8 +Switch on +\\| +x+ +\\|.*"));
    }

    @Test
    public void variablesShowSunriseAndSunset() throws Exception {
        command(new PresenceVariables()).execute();
        String out = console.toString();
        assertTrue(out, out.matches("(?s).*sunrise +06:30.*") && out.matches("(?s).*sunset +18:45.*"));
    }

    @Test
    public void statusTellsEnabledDisabledOrMissing() throws Exception {
        command(new PresenceStatus()).execute();
        // PresenceDisable switches the shared simulator off, so the next status line reads
        // disabled.
        command(new PresenceDisable()).execute();
        PresenceStatus missing = command(new PresenceStatus());
        // With no simulator, printStatus writes the error line instead of throwing.
        missing.setPresenceSimulator(null);
        missing.execute();
        assertEquals(String.format("Presence simulator is enabled%nPresence simulator is disabled%n[ERROR] Presence simulator not available%n"),
                console.toString());
    }
}
