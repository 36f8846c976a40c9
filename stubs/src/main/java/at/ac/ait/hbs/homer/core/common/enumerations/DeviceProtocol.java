/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum DeviceProtocol {
    UNSPECIFIED(0, "Unspecified"), ZWAVE(1, "Z-Wave"), ENOCEAN(2, "EnOcean");

    private final int value;
    private final String title;

    DeviceProtocol(int value, String title) {
        this.value = value;
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }
}
