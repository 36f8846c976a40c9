package at.wellaza.homer.hwabstraction.toughswitch.util;

import at.ac.ait.hbs.homer.core.common.util.PropertyUtil;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Util class
 */
public class Util {

    /**
     * Converts an OSGI Dictionary object to a Java Map object.
     *
     * @param dictionary
     *            OSGI Dictionary
     *
     * @return Map with the string values of the dictionary, empty for a null dictionary
     */
    public static Map<String, String> toMap(final Dictionary<String, ?> dictionary) {
        if (dictionary == null) {
            return new HashMap<String, String>();
        }
        final Map<String, String> map = new HashMap<String, String>(dictionary.size());
        Enumeration<String> keys = dictionary.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            map.put(key, dictionary.get(key).toString());
        }
        return map;
    }

    /**
     * Extracts a string from a map object
     *
     * @param properties
     *            Map object to extract from
     * @param key
     *            Key to extract
     * @return Extracted string, or null when the key is missing
     */
    public static String getPropertyValue(Map<String, String> properties, String key) {
        if ((properties != null) && properties.containsKey(key)) {
            return PropertyUtil.sanitizeValue(properties.get(key));
        }
        return null;
    }

    /**
     * Checks for six hex bytes separated by ':' or '-'.
     *
     * @param macAddress
     *            MAC address to check
     * @return whether the MAC address is valid
     */
    public static boolean isValidMacAddress(String macAddress) {
        return (macAddress != null) && macAddress.trim().matches("([0-9a-fA-F]{2}[:-]){5}[0-9a-fA-F]{2}");
    }

}
