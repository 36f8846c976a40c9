/*
 * Tests RestServer over real HTTP on a free local port. setUp gives it the shared data file, a
 * configuration service naming flat 1, and an EventAdmin proxy that records posted events, then
 * calls init. start() passes port, auto-add flag and credentials to updated, which starts the HTTP
 * server, so every test calls start() before sending. send() issues one request with an optional
 * Basic Authorization header. Tests cover routes and status codes, readings turned into device
 * messages, adding an unknown sensor, and authentication on the temperature routes.
 */
package at.wellaza.homer.hwabstraction.esp8266;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.enumerations.MetaKey;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.stub.CoreConfigurationService;
import at.ac.ait.hbs.homer.core.stub.InMemoryDataAccess;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/** Real HTTP against the server that RestServer.updated starts. */
public class RestServerTest {

    private final List<Event> posted = new ArrayList<>();
    private final InMemoryDataAccess dataAccess = new InMemoryDataAccess();
    private final RestServer server = new RestServer();
    private final HttpClient client = HttpClient.newHttpClient();
    private int port;

    @Before
    public void setUp() throws Exception {
        dataAccess.load(new File("../karaf/src/main/karaf/etc/homer-data.json"));
        CoreConfigurationService configurationService = new CoreConfigurationService();
        Hashtable<String, Object> core = new Hashtable<>();
        // Flat 1 is where an auto-added device ends up, as the second test checks.
        core.put("gui.conf.flat.id", "1");
        configurationService.updated(core);
        server.setConfigurationService(configurationService);
        server.setDataAccess(dataAccess);
        server.setEventAdmin((EventAdmin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EventAdmin.class },
                (proxy, method, args) -> posted.add((Event) args[0])));
        server.init();
        // Binding port 0 lets the system pick a free port; the socket is closed right away so that
        // RestServer can bind that port in updated.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        server.destroy();
    }

    /**
     * updated takes plain strings; calling start again within a test hands over a new
     * configuration, e.g. turning auto-add on.
     */
    private void start(String autoAdd, String user, String pass) throws Exception {
        Map<String, String> properties = new HashMap<>();
        properties.put("port", String.valueOf(port));
        properties.put("devices.auto.add", autoAdd);
        properties.put("user", user);
        properties.put("pass", pass);
        server.updated(properties);
    }

    private HttpResponse<String> send(String method, String path, String body, String credentials) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (credentials != null) {
            // Basic credentials are "user:pass" in Base64, built here from the bytes of the given
            // string.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void readingsOfAKnownSensorBecomeDeviceMessages() throws Exception {
        // Empty user and password require no credentials, since requests without a header succeed
        // here.
        start("false", "", "");
        assertEquals("{\"version\":\"\"}", send("GET", "/", null, null).body());
        // An unknown path gives 404 and a GET on a temperature route gives 405; the reading routes
        // accept POST only.
        assertEquals(404, send("GET", "/nothing", null, null).statusCode());
        assertEquals(405, send("GET", "/temperature/x", null, null).statusCode());
        // A reading arrives either as a JSON body or in the path, where the MAC uses '-' between
        // bytes and unit and value follow as path segments.
        assertEquals(200, send("POST", "/temperature/", "{\"mac\":\"12:34:56:78:90:AB\",\"unit\":\"C\",\"value\":21.5,\"revision\":\"7\"}", null).statusCode());
        assertEquals(200, send("POST", "/temperature/12-34-56-78-90-AB/C/22.25/", null, null).statusCode());
        // A JSON reading without "mac" is refused with 400 and posts nothing, leaving only the two
        // valid readings.
        assertEquals(400, send("POST", "/temperature/", "{\"unit\":\"C\",\"value\":1}", null).statusCode());
        assertEquals(2, posted.size());
        for (int i = 0; i < 2; i++) {
            DBMessage message = (DBMessage) posted.get(i).getProperty(EventProperties.MESSAGE.name());
            assertEquals(Integer.valueOf(2), message.getDeviceId());
            // The reading's value becomes data1 of the message for device 2, the sensor whose MAC
            // was sent.
            assertEquals(i == 0 ? 21.5 : 22.25, message.getData1(), 0.0);
        }
        // The JSON "revision" field is stored as a meta value on device 2; the reading sent in the
        // path has none.
        assertEquals("7", dataAccess.getDevicesAsMap().get(2).getStringMetaValue(Constants.META_KEY_REVISION));
    }

    @Test
    public void anUnknownSensorIsAddedOnlyWithAutoAdd() throws Exception {
        start("false", "", "");
        send("POST", "/temperature/", "{\"mac\":\"aa:bb:cc:dd:ee:01\",\"unit\":\"C\",\"value\":20}", null);
        // The data file holds 8 devices; with auto-add off the unknown MAC adds none and posts no
        // event.
        assertEquals(8, dataAccess.getDevicesAsMap().size());
        assertTrue(posted.isEmpty());

        start("true", "", "");
        send("POST", "/temperature/", "{\"mac\":\"aa:bb:cc:dd:ee:01\",\"unit\":\"C\",\"value\":20}", null);
        // With auto-add on, the same reading creates device 9 and posts a device configuration
        // change event first.
        DBDevice added = dataAccess.getDevicesAsMap().get(9);
        assertTrue(added.isType(DeviceType.MDC_AI_TYPE_SENSOR_TEMP));
        assertEquals(Integer.valueOf(1), added.getFlatId());
        // The hardware id is the 48-bit MAC read as a number, so aa:bb:cc:dd:ee:01 becomes
        // 0xaabbccddee01.
        assertEquals(Long.valueOf(0xaabbccddee01L), added.getLongMetaValue(MetaKey.DEVICE_HARDWAREID));
        assertEquals(EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE.getValue(), posted.get(0).getTopic());
    }

    @Test
    public void authenticationGuardsTheTemperatureRoutes() throws Exception {
        start("false", "esp", "secret");
        String reading = "{\"mac\":\"12:34:56:78:90:AB\",\"unit\":\"C\",\"value\":21.5}";
        // Both a missing header and a wrong password give 401; only "esp:secret" is let through.
        assertEquals(401, send("POST", "/temperature/", reading, null).statusCode());
        assertEquals(401, send("POST", "/temperature/", reading, "esp:wrong").statusCode());
        assertEquals(200, send("POST", "/temperature/", reading, "esp:secret").statusCode());
        // The version route at "/" answers without credentials.
        assertEquals(200, send("GET", "/", null, null).statusCode());
    }
}
