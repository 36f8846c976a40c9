/* Stand-in for the HOMER core's configuration service: values from its configuration PID, kept in memory. */
package at.ac.ait.hbs.homer.core.stub;

import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationService;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValue;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValueChangeListener;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValueKey;

import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.cm.ManagedService;

public class CoreConfigurationService implements ConfigurationService, ManagedService {
    private final Map<String, ConfigurationValue> values = new ConcurrentHashMap<String, ConfigurationValue>();
    private final List<ConfigurationValueChangeListener> listeners = new CopyOnWriteArrayList<ConfigurationValueChangeListener>();

    @Override
    public void updated(Dictionary<String, ?> properties) {
        if (properties == null) {
            return;
        }
        for (ConfigurationValueKey key : ConfigurationValueKey.values()) {
            Object value = properties.get(key.getKey());
            if (value != null) {
                setMetaValue(new ConfigurationValue(key.getKey(), value.toString().trim(), true));
            }
        }
    }

    @Override
    public boolean hasMetaValue(ConfigurationValueKey key) {
        return values.containsKey(key.getKey());
    }

    @Override
    public ConfigurationValue getMetaValue(ConfigurationValueKey key) {
        return values.get(key.getKey());
    }

    @Override
    public void setMetaValue(ConfigurationValue value) {
        ConfigurationValue old = values.put(value.getKey(), value);
        for (ConfigurationValueChangeListener listener : listeners) {
            listener.handleValueChange(value.getKey(), old, value);
        }
    }

    /** Adds the listener and tells it the configured values it has not seen yet. */
    @Override
    public void addListener(ConfigurationValueChangeListener listener) {
        listeners.add(listener);
        for (ConfigurationValueKey key : ConfigurationValueKey.values()) {
            if (values.containsKey(key.getKey())) {
                listener.handleValueChange(key.getKey(), null, values.get(key.getKey()));
            }
        }
    }

    @Override
    public void removeListener(ConfigurationValueChangeListener listener) {
        listeners.remove(listener);
    }
}
