/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.model;

import at.ac.ait.hbs.homer.core.common.enumerations.MetaKey;

import java.util.LinkedHashMap;
import java.util.Map;

/** Base of every object that carries meta values (key = name, value = string or number). */
public abstract class DBMetaObject {
    private Map<String, Object> metaValues = new LinkedHashMap<String, Object>();

    public Map<String, Object> getMetaValues() {
        if (metaValues == null) {
            metaValues = new LinkedHashMap<String, Object>();
        }
        return metaValues;
    }

    public boolean hasMetaValue(String key) {
        return getMetaValues().get(key) != null;
    }

    public boolean hasMetaValue(MetaKey key) {
        return hasMetaValue(key.name());
    }

    public MetaValue getMetaValue(String key) {
        return hasMetaValue(key) ? new MetaValue(key, getMetaValues().get(key)) : null;
    }

    public void setMetaValue(String key, Object value) {
        getMetaValues().put(key, value);
    }

    public void setMetaValue(MetaKey key, Object value) {
        setMetaValue(key.name(), value);
    }

    public String getStringMetaValue(String key) {
        Object value = getMetaValues().get(key);
        return value == null ? null : value.toString();
    }

    public String getStringMetaValue(MetaKey key) {
        return getStringMetaValue(key.name());
    }

    public Long getLongMetaValue(MetaKey key) {
        Object value = getMetaValues().get(key.name());
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : Long.valueOf(value.toString().trim());
    }

    public void removeAllMetaValues() {
        getMetaValues().clear();
    }
}
