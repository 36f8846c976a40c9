/*
 * Runs the data shell commands against the five data services, all reading an in-memory store
 * loaded from the sample homer-data.json, and checks the console text they print. command wires
 * the services into a command and gives it a Session proxy whose getConsole writes into the
 * console buffer, while every other Session method returns null. Each test sets the command's
 * option fields directly before calling execute.
 */
package at.wellaza.homer.shell.data.commands;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ac.ait.hbs.homer.core.stub.InMemoryDataAccess;
import at.wellaza.homer.processing.data.impl.HumidityServiceImpl;
import at.wellaza.homer.processing.data.impl.IndoorClimateServiceImpl;
import at.wellaza.homer.processing.data.impl.RainServiceImpl;
import at.wellaza.homer.processing.data.impl.TemperatureInsideServiceImpl;
import at.wellaza.homer.processing.data.impl.TemperatureOutsideServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;

import org.apache.karaf.shell.api.console.Session;
import org.junit.Before;
import org.junit.Test;

public class DataCommandsTest {

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final InMemoryDataAccess dataAccess = new InMemoryDataAccess();

    @Before
    public void setUp() {
        // The path is relative to the working directory, so the tests expect to run from the
        // module directory.
        dataAccess.load(new File("../karaf/src/main/karaf/etc/homer-data.json"));
    }

    private <T extends CommandSupport> T command(T command) {
        HumidityServiceImpl humidity = new HumidityServiceImpl();
        TemperatureInsideServiceImpl inside = new TemperatureInsideServiceImpl();
        TemperatureOutsideServiceImpl outside = new TemperatureOutsideServiceImpl();
        RainServiceImpl rain = new RainServiceImpl();
        IndoorClimateServiceImpl climate = new IndoorClimateServiceImpl();
        humidity.setDataAccess(dataAccess);
        inside.setDataAccess(dataAccess);
        outside.setDataAccess(dataAccess);
        rain.setDataAccess(dataAccess);
        climate.setDataAccess(dataAccess);
        // The indoor climate service is given the same humidity and inside temperature instances
        // that the command gets, so all of them read one set of services.
        climate.setHumidityService(humidity);
        climate.setTemperatureInsideService(inside);
        command.setHumidityService(humidity);
        command.setTemperatureInsideService(inside);
        command.setTemperatureOutsideService(outside);
        command.setRainService(rain);
        command.setIndoorClimateService(climate);
        // Each getConsole call wraps the same buffer, so output from several calls collects in
        // order.
        command.setSession((Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class },
                (proxy, method, args) -> method.getName().equals("getConsole") ? new PrintStream(console, true) : null));
        return command;
    }

    @Test
    public void displaysLastValues() throws Exception {
        DataDisplay display = command(new DataDisplay());
        // With no period and no unit, the command shows each service's last value.
        display.flatId = 1;
        display.execute();
        String out = console.toString();
        assertTrue(out, out.contains("Last Value"));
        assertTrue(out, out.matches("(?s).*Humidity Service +\\| 55.0.*Indoor Climate Service +\\| COMFORTABLE.*Rain Service +\\| 1.2 \\[LIGHT\\]"
                + ".*Temperature Inside Service +\\| 21.0.*Temperature Outside Service +\\| 10.0.*"));
    }

    @Test
    public void displaysPeriodAverages() throws Exception {
        DataDisplay display = command(new DataDisplay());
        display.flatId = 1;
        // With period 46 and unit MINUTES, the command shows averages over the last 46 minutes,
        // and figures such as 20.33 inside come from the sample data.
        display.period = 46;
        display.sUnit = "MINUTES";
        display.execute();
        String out = console.toString();
        assertTrue(out, out.contains("Value [Last 46 MINUTES]"));
        assertTrue(out, out.matches("(?s).*Humidity Service +\\| 50.0.*Temperature Inside Service +\\| 20.33.*Temperature Outside Service +\\| 9.0.*"));
    }

    @Test
    public void rejectsAUnitThatIsNoTimeUnitName() throws Exception {
        DataDisplay display = command(new DataDisplay());
        display.flatId = 1;
        display.period = 30;
        // Lower-case minutes matches no TimeUnit name; the test accepts an
        // IllegalArgumentException or none and only requires that no service row was printed.
        display.sUnit = "minutes";
        try {
            display.execute();
        } catch (IllegalArgumentException expected) {
        }
        assertFalse(console.toString().contains("Service"));
    }

    @Test
    public void statusListsTheServices() throws Exception {
        command(new DataStatus()).execute();
        String out = console.toString();
        // All five services must be reported as available.
        for (String service : new String[] { "Humidity", "Indoor Climate", "Rain", "Temperature Inside", "Temperature Outside" }) {
            assertTrue(out, out.contains(service + " Service available"));
        }
    }
}
