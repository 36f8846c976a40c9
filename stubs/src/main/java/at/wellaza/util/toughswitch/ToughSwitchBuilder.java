/* Stand-in for the ToughSwitch client library (not served by any registry): the members that the ToughSwitch bundle calls, over HTTP to the device stand-in stubs.servers.ToughSwitchDevice. */
package at.wellaza.util.toughswitch;

public class ToughSwitchBuilder {
    public static final int DEFAULT_PORT = 80;

    private final String host;
    private final int port;
    private String username;
    private String password;

    public ToughSwitchBuilder(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public ToughSwitchBuilder setUsername(String username) {
        this.username = username;
        return this;
    }

    public ToughSwitchBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public ToughSwitch build() {
        return new ToughSwitch(host, port, username, password);
    }
}
