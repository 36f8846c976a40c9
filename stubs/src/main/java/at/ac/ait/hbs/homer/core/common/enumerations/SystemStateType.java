/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.enumerations;

public enum SystemStateType {
    STRING(0, "String"), BOOLEAN(1, "Boolean"), NUMBER(2, "Number");

    private final int value;
    private final String title;

    SystemStateType(int value, String title) {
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
