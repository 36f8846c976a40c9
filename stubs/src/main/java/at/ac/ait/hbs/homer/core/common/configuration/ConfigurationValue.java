/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.configuration;

import at.ac.ait.hbs.homer.core.common.exception.ConfigurationValueTypeMismatchException;

public class ConfigurationValue {
    private final String key;
    private final Object value;

    /** The stand-in keeps every value in memory only, so persistent makes no difference here. */
    public ConfigurationValue(String key, Object value, boolean persistent) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getStringValue() {
        return value == null ? null : value.toString();
    }

    public Boolean getBooleanValue() throws ConfigurationValueTypeMismatchException {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if ("true".equalsIgnoreCase(String.valueOf(value).trim()) || "false".equalsIgnoreCase(String.valueOf(value).trim())) {
            return Boolean.valueOf(String.valueOf(value).trim());
        }
        throw new ConfigurationValueTypeMismatchException("Not a boolean: " + key + " = " + value);
    }

    public Integer getIntegerValue() throws ConfigurationValueTypeMismatchException {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException ex) {
            throw new ConfigurationValueTypeMismatchException("Not an integer: " + key + " = " + value);
        }
    }
}
