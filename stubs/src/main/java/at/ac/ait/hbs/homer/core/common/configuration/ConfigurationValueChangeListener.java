/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.configuration;

public interface ConfigurationValueChangeListener {
    void handleValueChange(String key, ConfigurationValue valueOld, ConfigurationValue valueNew);
}
