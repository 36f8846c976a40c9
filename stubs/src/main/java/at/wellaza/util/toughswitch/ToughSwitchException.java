/* Stand-in for the ToughSwitch client library (not served by any registry): the members that the ToughSwitch bundle calls, over HTTP to the device stand-in stubs.servers.ToughSwitchDevice. */
package at.wellaza.util.toughswitch;

public class ToughSwitchException extends Exception {
    private static final long serialVersionUID = 1L;

    public ToughSwitchException(String message, Throwable cause) {
        super(message, cause);
    }
}
