/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum BatteryStatus {
    NO_CONDITION_DETECTED(0), LOW(1), EMPTY(2);

    private final int value;

    BatteryStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
