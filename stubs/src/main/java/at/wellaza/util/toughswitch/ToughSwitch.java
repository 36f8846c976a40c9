/* Stand-in for the ToughSwitch client library (not served by any registry): the members that the ToughSwitch bundle calls, over HTTP to the device stand-in stubs.servers.ToughSwitchDevice. */
package at.wellaza.util.toughswitch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Client of one switch with PoE ports 1 to 8; every call is one HTTP request with basic authentication. */
public class ToughSwitch {
    public static final int PORT_COUNT = 8;

    private final String baseUrl;
    private final String authorization;

    ToughSwitch(String host, int port, String username, String password) {
        this.baseUrl = "http://" + host + ":" + port;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** @return false when the device refuses the credentials */
    public boolean connect() throws ToughSwitchException {
        return request("GET", "/mac") != null;
    }

    /** Every call is a request of its own, so there is no connection to close. */
    public void disconnect() {
    }

    public String getMAC() throws ToughSwitchException {
        return request("GET", "/mac");
    }

    public boolean isPortValid(int port) {
        return port >= 1 && port <= PORT_COUNT;
    }

    public PortPOEStatus getPortPOE(int port) throws ToughSwitchException {
        String value = request("GET", "/port/" + port);
        return value == null ? null : PortPOEStatus.getPortStatus(value);
    }

    public void setPortPOE(int port, PortPOEStatus status) throws ToughSwitchException {
        request("PUT", "/port/" + port + "/" + status.getValue());
    }

    public void setPortsPOE(PortPOEStatus status) throws ToughSwitchException {
        for (int port = 1; port <= PORT_COUNT; port++) {
            setPortPOE(port, status);
        }
    }

    /** @return the answer's body, or null when the device answers 401 */
    private String request(String method, String path) throws ToughSwitchException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", authorization);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            if (code == 401) {
                return null;
            }
            if (code != 200) {
                throw new ToughSwitchException("HTTP " + code + " for " + method + " " + path, null);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8).trim();
            }
        } catch (java.io.IOException ex) {
            throw new ToughSwitchException("Request to " + baseUrl + path + " failed", ex);
        }
    }
}
