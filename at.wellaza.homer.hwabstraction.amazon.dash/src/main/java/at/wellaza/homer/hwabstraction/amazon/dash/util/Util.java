package at.wellaza.homer.hwabstraction.amazon.dash.util;

import at.ac.ait.hbs.homer.core.common.util.PropertyUtil;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.pcap4j.util.MacAddress;

/**
 * Util class
 */
public class Util {

    private static final Logger log = Logger.getLogger(Util.class);

    /**
     * Extracts the long value from a mac address
     *
     * @param macAddress
     *            Mac address
     * @return Long from mac address
     */
    public static Long getLongFromMAC(MacAddress macAddress) {
        // Reads the colon-free hex as one number, so 00:00:00:00:01:0f gives 271. Six bytes always
        // fit in a long.
        return Long.parseLong(macAddress.toString().replaceAll(":", ""), 16);
    }

    /**
     * Converts an OSGI Dictionary object to a Java Map object.
     *
     * @param dictionary
     *            OSGI Dictionary
     *
     * @return Map with the string values of the dictionary
     */
    public static Map<String, String> toMap(final Dictionary<String, ?> dictionary) {
        // A null dictionary gives an empty map, not null.
        if (dictionary == null) {
            return new HashMap<String, String>();
        }
        final Map<String, String> map = new HashMap<String, String>(dictionary.size());
        Enumeration<String> keys = dictionary.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            // Every value must be non-null, or toString throws.
            map.put(key, dictionary.get(key).toString());
        }
        return map;
    }

    /**
     * Extracts all properties that match a certain prefix (i.e.
     * topic.zeroIAgent). Unless the prefix is kept, it will be cut off
     *
     * @param properties
     *            property map (input param)
     * @param prefix
     *            property prefix (input param)
     * @param keepPrefix
     *            whether the prefix stays on the key (input param)
     * @return matching subset.
     */
    public static Map<String, String> matchingSubset(Map<String, String> properties, String prefix, boolean keepPrefix) {
        Map<String, String> result = new HashMap<>();

        if ((prefix == null) || (prefix.length() == 0)) {
            return result;
        }

        String prefixSelf;
        String prefixMatch;

        // Both forms of prefix work the same: "a" and "a." both match keys starting with "a." and
        // the bare key "a".
        if (prefix.charAt(prefix.length() - 1) != '.') {
            prefixSelf = prefix;
            prefixMatch = prefix + '.';
        } else {
            prefixSelf = prefix.substring(0, prefix.length() - 1);
            prefixMatch = prefix;
        }

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            // The bare key "a" is only kept when keepPrefix is true, since cutting off the prefix
            // would leave an empty key.
            if (keepPrefix) {
                if (entry.getKey().startsWith(prefixMatch) || entry.getKey().equals(prefixSelf)) {
                    result.put(entry.getKey(), entry.getValue());
                }
            } else {
                if (entry.getKey().startsWith(prefixMatch)) {
                    // For example, prefix "a" turns "a.b.c" into "b.c".
                    result.put(entry.getKey().substring(prefixMatch.length()), entry.getValue());
                }
            }
        }

        return result;
    }

    /**
     * Extracts a string from a map object
     *
     * @param properties
     *            Map object to extract from
     * @param key
     *            Key to extract
     * @return Extracted string
     */
    public static String getProperty(Map<String, String> properties, String key) {
        log.debug("Get value for '" + key + "' from: " + properties);

        // Returns "" both when the key is missing and when properties is null.
        if ((properties != null) && properties.keySet().contains(key)) {
            return PropertyUtil.sanitizeValue(properties.get(key));
        } else {
            return "";
        }

    }
}
