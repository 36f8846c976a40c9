/*
 * Holds the configuration PID and the property keys the switch component reads; per-port defaults
 * use the port prefix plus a number from 1 to 8.
 */
package at.wellaza.homer.hwabstraction.toughswitch;

public final class Constants {

    private Constants() {
    }

    public static final String CONFIG_PID = "at.wellaza.homer.hwabstraction.toughswitch";
    public static final String KEY_IP_HOST = "ip.host";
    public static final String KEY_IP_PORT = "ip.port";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_PORT_PREFIX = "port.";

}
