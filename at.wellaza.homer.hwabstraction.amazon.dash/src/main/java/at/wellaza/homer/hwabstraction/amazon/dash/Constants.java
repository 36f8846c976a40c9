/*
 * Shared constants: the configuration PID is this package's name, and KEY_IP names the IP setting.
 */
package at.wellaza.homer.hwabstraction.amazon.dash;

public final class Constants {

    public static final String CONFIG_PID = Constants.class.getPackage().getName();

    public static final String KEY_IP = "ip";

    // ------------------------------------------------------------------------

    private Constants() {
        // to prevent instantiation
    }

}
