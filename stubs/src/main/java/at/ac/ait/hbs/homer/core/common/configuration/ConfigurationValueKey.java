/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.configuration;

public enum ConfigurationValueKey {
    SYSTEM_ID("system.id"), FLAT_ID("flat.id"), GUI_CONF_FLAT_ID("gui.conf.flat.id");

    private final String key;

    ConfigurationValueKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
