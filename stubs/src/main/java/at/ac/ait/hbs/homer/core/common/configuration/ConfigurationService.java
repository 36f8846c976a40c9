/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.configuration;

public interface ConfigurationService {
    boolean hasMetaValue(ConfigurationValueKey key);

    ConfigurationValue getMetaValue(ConfigurationValueKey key);

    /** Stores the value and tells every listener. */
    void setMetaValue(ConfigurationValue value);

    void addListener(ConfigurationValueChangeListener listener);

    void removeListener(ConfigurationValueChangeListener listener);
}
