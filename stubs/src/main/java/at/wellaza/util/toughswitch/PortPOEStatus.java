/* Stand-in for the ToughSwitch client library (not served by any registry): the members that the ToughSwitch bundle calls, over HTTP to the device stand-in stubs.servers.ToughSwitchDevice. */
package at.wellaza.util.toughswitch;

public enum PortPOEStatus {
    OFF("off"), ON_24V("24v"), ON_48V("48v");

    private final String value;

    PortPOEStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The status named by a configuration value ("off", "24v", "48v" or the constant's name); null when none is. */
    public static PortPOEStatus getPortStatus(String value) {
        for (PortPOEStatus status : values()) {
            if (status.value.equalsIgnoreCase(value.trim()) || status.name().equalsIgnoreCase(value.trim())) {
                return status;
            }
        }
        return null;
    }
}
