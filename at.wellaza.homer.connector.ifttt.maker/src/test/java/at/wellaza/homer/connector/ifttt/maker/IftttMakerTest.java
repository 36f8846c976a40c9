package at.wellaza.homer.connector.ifttt.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import at.ac.ait.hbs.homer.core.common.enumerations.BatteryStatus;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.stub.CoreSystemStateBlackboard;
import at.ac.ait.hbs.homer.core.stub.InMemoryDataAccess;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Triggers go to https://maker.ifttt.com, which the surefire settings point at the receiver started here. */
public class IftttMakerTest {

    /**
     * Filled on the server's handler thread and read on the test thread; the blocking poll lets a
     * test wait for a request instead of racing it.
     */
    private final LinkedBlockingQueue<String> triggers = new LinkedBlockingQueue<>();
    private final CoreSystemStateBlackboard blackboard = new CoreSystemStateBlackboard();
    private final IftttMaker maker = new IftttMaker();
    private HttpsServer server;

    @Before
    public void setUp() throws Exception {
        // The key store holds the key and certificate the receiver presents; the same password
        // unlocks the store and the key.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/test/resources/maker.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given: the receiver presents a key and checks no client
        // certificate, and the null arguments leave trust managers and randomness at their
        // defaults.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Port 443 is the default HTTPS port, so a trigger URL with no port reaches this receiver
        // once the host name resolves here; a backlog of 0 leaves the queue length to the system
        // default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A context path matches every request path that starts with it, so one handler catches
        // every event name and key.
        server.createContext("/trigger/", exchange -> {
            // The TreeMap puts the body's keys in natural order, so the recorded text is stable,
            // e.g. "{value1=2, value2=..., value3=...}" whatever order the JSON used.
            triggers.add(exchange.getRequestURI().getPath() + " "
                    + new TreeMap<>(new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class)));
            // The declared length of 2 must equal the bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();

        // The path is relative to the module's working directory and points at the data file that
        // the other module tests load too.
        InMemoryDataAccess dataAccess = new InMemoryDataAccess();
        dataAccess.load(new File("../karaf/src/main/karaf/etc/homer-data.json"));
        maker.setDataAccess(dataAccess);
        maker.setBlackBoard(blackboard);
        // The key carries blanks and quotes, yet every expected path ends in "/with/key/secret",
        // so the test requires the maker to strip both.
        maker.setMakerKey(" \"secret\" ");
        maker.setTopicFilter("*");
        // An empty device filter still lets device 2 through, as the first test's three triggers
        // show.
        maker.setDeviceFilter("");
        maker.setStateFilter("*");
        maker.setStateSuffix(null);
        // init comes after every setter, so it sees the complete configuration.
        maker.init();
    }

    @After
    public void tearDown() {
        maker.destroy();
        server.stop(0);
    }

    private String next() throws InterruptedException {
        // Returns null after 10 seconds, so a missing trigger fails the assertEquals instead of
        // hanging the test.
        return triggers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void forwardsDeviceMessagesThroughTheFilters() throws Exception {
        // Device 2 is the living room temperature sensor in the data file; its label and the
        // message type title become value2 and value3.
        DBMessage message = new DBMessage(2, DateTime.now(), DeviceMessageType.MDC_AI_FLAG_SENSOR_TEMPERATURE_READING, BatteryStatus.NO_CONDITION_DETECTED);
        maker.handleEvent(EventBuilder.createDeviceMessageEvent(message));
        String values = "{value1=2, value2=Living room temperature, value3=Temperature reading}";
        // One event yields three triggers in this order: the plain event name, then with the
        // device id, then with the message title, whose blank is form-encoded as '+'.
        assertEquals("/trigger/homer-device-message/with/key/secret " + values, next());
        assertEquals("/trigger/homer-device-message-2/with/key/secret " + values, next());
        assertEquals("/trigger/homer-device-message-2-Temperature+reading/with/key/secret " + values, next());

        // The list "3, x" leaves out device 2; the entry "x" that is not a number causes no error.
        maker.setDeviceFilter("3, x");
        maker.handleEvent(EventBuilder.createDeviceMessageEvent(message));
        maker.setDeviceFilter("*");
        // With the device filter open again, the topic filter now admits only system events, so
        // this device message is dropped as well.
        maker.setTopicFilter("at/ac/ait/hbs/homer/event/system/*");
        maker.handleEvent(EventBuilder.createDeviceMessageEvent(message));
        // Half a second of silence shows that neither of the last two events produced a request.
        assertNull(triggers.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void forwardsSystemStatesThroughTheStateFilter() throws Exception {
        Hashtable<String, Object> states = new Hashtable<>();
        states.put("mode", "away");
        // Adding "mode" to the blackboard yields three triggers: plain, with the state name, and
        // with name and value.
        blackboard.updated(states);
        assertEquals("/trigger/homer-state-message/with/key/secret {value1=1, value2=mode, value3=away}", next());
        assertEquals("/trigger/homer-state-message-mode/with/key/secret {value1=1, value2=mode, value3=away}", next());
        assertEquals("/trigger/homer-state-message-mode-away/with/key/secret {value1=1, value2=mode, value3=away}", next());
        // An empty table removes "mode", and the remove trigger still carries the last value,
        // "away".
        blackboard.updated(new Hashtable<String, Object>());
        assertEquals("/trigger/homer-state-remove/with/key/secret {value1=1, value2=mode, value3=away}", next());

        // Once only "presence" passes the state filter, setting "mode" again yields nothing; the
        // suffix therefore never shows up in a path.
        maker.setStateFilter("presence");
        maker.setStateSuffix("-x");
        blackboard.updated(states);
        assertNull(triggers.poll(500, TimeUnit.MILLISECONDS));
    }
}
