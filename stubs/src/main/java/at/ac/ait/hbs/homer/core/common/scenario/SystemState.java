/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.scenario;

import at.ac.ait.hbs.homer.core.common.enumerations.SystemStateType;

public class SystemState {
    private final int id;
    private final String name;
    private final String value;
    private final String defaultValue;
    private final SystemStateType type;
    private final Boolean displayable;
    private final Boolean publishable;

    public SystemState(int id, String name, String value, String defaultValue, SystemStateType type, Boolean displayable, Boolean publishable) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
        this.type = type;
        this.displayable = displayable;
        this.publishable = publishable;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public SystemStateType getType() {
        return type;
    }

    public Boolean getDisplayable() {
        return displayable;
    }

    public Boolean getPublishable() {
        return publishable;
    }
}
