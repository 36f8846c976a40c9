/*
 * Checks the temperature, humidity, rain and indoor climate services against the sample data file
 * loaded into an in-memory data access. setUp wires the services the same way for every test, and
 * the climate service gets the humidity and inside-temperature services it reads from. post()
 * replays a reading in event order: the data access stores it before the three basic services
 * handle the same event. The expected numbers depend on the sample file, where devices 2 and 3 are
 * inside flat 1. JUnit builds a new instance for each test, so readings posted in one test never
 * reach another.
 */
package at.wellaza.homer.processing.data.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import at.ac.ait.hbs.homer.core.common.enumerations.BatteryStatus;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.stub.InMemoryDataAccess;
import at.wellaza.homer.processing.data.enumerations.AverageCalculationMode;
import at.wellaza.homer.processing.data.enumerations.IndoorClimateType;
import at.wellaza.homer.processing.data.enumerations.RainType;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.Event;

/** The data services on the sample data file (flat 1), as Blueprint joins them. */
public class DataServicesTest {

    private final InMemoryDataAccess dataAccess = new InMemoryDataAccess();
    private final TemperatureInsideServiceImpl inside = new TemperatureInsideServiceImpl();
    private final HumidityServiceImpl humidity = new HumidityServiceImpl();
    private final RainServiceImpl rain = new RainServiceImpl();
    /**
     * The climate service gets no event of its own; it only sees what the humidity and
     * inside-temperature services hold.
     */
    private final IndoorClimateServiceImpl climate = new IndoorClimateServiceImpl();

    @Before
    public void setUp() {
        // The relative path resolves only when tests run from this module's directory.
        dataAccess.load(new File("../karaf/src/main/karaf/etc/homer-data.json"));
        for (BasicServiceImpl service : new BasicServiceImpl[] { inside, humidity, rain }) {
            service.setDataAccess(dataAccess);
        }
        climate.setDataAccess(dataAccess);
        climate.setHumidityService(humidity);
        climate.setTemperatureInsideService(inside);
        // init runs after all three setters, so the climate service starts with its data access
        // and both source services set.
        climate.init();
    }

    /** Posts a reading as the event admin would: the core stores it, then the services see it. */
    private void post(int deviceId, DeviceMessageType type, double value) {
        DBMessage message = new DBMessage(deviceId, DateTime.now(), type, BatteryStatus.NO_CONDITION_DETECTED);
        message.setData1(value);
        Event event = EventBuilder.createDeviceMessageEvent(message);
        // Storing first means that when the services handle the event, the new message is already
        // in the data access.
        dataAccess.handleEvent(event);
        for (BasicServiceImpl service : new BasicServiceImpl[] { inside, humidity, rain }) {
            service.handleEvent(event);
        }
    }

    @Test
    public void temperatureValuesOfAFlat() {
        // devices 2 (21 at -50 min, 22 at -20 min) and 3 (19 at -40 min, 20 at -10 min); 4 is outside
        assertEquals(20.5, inside.getValue(1), 1e-9);
        // Within the last 30 minutes only 22 at -20 min and 20 at -10 min remain, which gives (22
        // + 20) / 2 = 21.
        assertEquals(21.0, inside.getValue(1, 30, TimeUnit.MINUTES), 1e-9);
        assertEquals(21.5, inside.getValue(1, 3), 1e-9);
        // The last value averages each device's latest reading: (22 + 20) / 2 = 21.
        assertEquals(21.0, inside.getLastValue(1), 1e-9);
        assertEquals(22.0 + 20.0 / 30.0, inside.estimateValue(1, 3), 0.01);
        // Flat 2 has no inside temperature readings in the sample data, so the service returns
        // null.
        assertNull(inside.getValue(2));

        post(2, DeviceMessageType.MDC_AI_FLAG_SENSOR_TEMPERATURE_READING, 30.0);
        // With the new 30 the flat's readings are 21, 22, 19, 20 and 30, so the mean is 112 / 5 =
        // 22.4.
        assertEquals(22.4, inside.getValue(1, AverageCalculationMode.MEAN), 1e-9);
        // Sorted, the readings are 19, 20, 21, 22, 30, so the median is the middle value, 21.
        assertEquals(21.0, inside.getValue(1, AverageCalculationMode.MEDIAN), 1e-9);
        // Device 2's latest reading is now 30 and device 3's is still 20, so the last value is (30
        // + 20) / 2 = 25.
        assertEquals(25.0, inside.getLastValue(1), 1e-9);
    }

    @Test
    public void listenerIsToldOfANewReading() throws Exception {
        // add throws once the queue holds four values, so more notifications than that would fail
        // the listener instead of queueing.
        BlockingQueue<Double> told = new ArrayBlockingQueue<>(4);
        humidity.addListenerForLastValue((newValue, oldValue, mode, count) -> told.add(newValue), AverageCalculationMode.MEAN, 1);
        post(5, DeviceMessageType.MDC_AI_FLAG_SENSOR_HUMIDITY_READING, 60.0);
        // The test waits up to five seconds, so the notification may arrive on another thread.
        assertEquals(60.0, told.poll(5, TimeUnit.SECONDS), 1e-9);
        post(2, DeviceMessageType.MDC_AI_FLAG_SENSOR_TEMPERATURE_READING, 30.0);
        // A temperature reading must not reach a humidity listener; 200 ms is how long the test
        // waits for a wrong notification.
        assertNull(told.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void rainAmountAndBands() {
        // the gauge counts 10.0 at -55 min and 11.2 at -25 min
        assertEquals(1.2, rain.getValue(1), 1e-9);
        assertEquals(RainType.LIGHT, rain.getRainType(1));
        // In the last 30 minutes the gauge has only its 11.2 reading, so there is no difference to
        // measure and the band is NONE.
        assertEquals(RainType.NONE, rain.getRainType(1, 30, TimeUnit.MINUTES));
        assertEquals(RainType.LIGHT, rain.getRainType(0.5, 15, TimeUnit.MINUTES));
        assertEquals(RainType.MODERATE, rain.getRainType(2.5));
        assertEquals(RainType.HEAVY, rain.getRainType(10.0));
        assertEquals(RainType.VIOLENT, rain.getRainType(50.0));
        assertEquals(RainType.UNKNOWN, rain.getRainType((Double) null));

        // a second gauge that only reports negative counts has no amount and leaves the first one's alone
        DBDevice faultyGauge = new DBDevice(DeviceType.MDC_AI_TYPE_SENSOR_WEATHER_RAIN);
        faultyGauge.setFlatId(1);
        // saveDevice returns the new device's id, and the message is addressed to that id.
        DBMessage faulty = new DBMessage(dataAccess.saveDevice(faultyGauge), DateTime.now(), DeviceMessageType.MDC_AI_FLAG_SENSOR_WEATHER_RAIN_READING,
                BatteryStatus.NO_CONDITION_DETECTED);
        faulty.setData1(0.0);
        faulty.setData2(-1.0);
        // This event goes only to the data access, not to the services, so the check is on what
        // the rain service reads from stored data.
        dataAccess.handleEvent(EventBuilder.createDeviceMessageEvent(faulty));
        assertEquals(1.2, rain.getValue(1), 1e-9);
    }

    @Test
    public void indoorClimateBands() {
        assertEquals(IndoorClimateType.COMFORTABLE, climate.getIndoorClimateType(1));
        assertEquals(IndoorClimateType.COMFORTABLE, climate.getIndoorClimateType(1, 30, TimeUnit.MINUTES));
        post(5, DeviceMessageType.MDC_AI_FLAG_SENSOR_HUMIDITY_READING, 80.0);
        // Device 5's 80 % humidity moves the flat from comfortable to wet.
        assertEquals(IndoorClimateType.WET, climate.getIndoorClimateType(1));
        post(5, DeviceMessageType.MDC_AI_FLAG_SENSOR_HUMIDITY_READING, 30.0);
        assertEquals(IndoorClimateType.DRY, climate.getIndoorClimateType(1));
        post(5, DeviceMessageType.MDC_AI_FLAG_SENSOR_HUMIDITY_READING, 50.0);
        post(2, DeviceMessageType.MDC_AI_FLAG_SENSOR_TEMPERATURE_READING, 40.0);
        // A 40-degree reading on device 2 with normal humidity still gives UNKNOWN, which the test
        // expects.
        assertEquals(IndoorClimateType.UNKNOWN, climate.getIndoorClimateType(1));
        assertEquals(IndoorClimateType.UNKNOWN, climate.getIndoorClimateType(2));
    }
}
