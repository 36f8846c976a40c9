/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum DeviceCategoryType {
    MDC_AI_TYPE_SENSOR(1), MDC_AI_TYPE_ACTUATOR(2);

    private final int value;

    DeviceCategoryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
