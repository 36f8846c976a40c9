package at.wellaza.homer.hwabstraction.esp8266.util;

import at.ac.ait.hbs.homer.core.common.util.PropertyUtil;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.pcap4j.util.MacAddress;

public class Util {

  private static final Logger log = Logger.getLogger(Util.class);

  /**
   * Only ':' is removed before parsing, so the text must be pure hex after that; a 6-byte MAC
   * gives 12 hex digits, which fits in a long. Example: 00:00:00:00:01:0a gives 266.
   */
  public static Long getLongFromMAC(MacAddress macAddress) {
    return Long.parseLong(macAddress.toString().replaceAll(":", ""), 16);
  }

  /**
   * Converts a dictionary of properties to a map of strings.
   */
  public static Map<String, String> toMap(Dictionary<String, ?> dictionary) {
    if (dictionary == null) {
      return new HashMap<String, String>();
    }

    // Each value becomes its toString form, so type information is lost.
    Map<String, String> map = new HashMap<String, String>(dictionary.size());
    Enumeration<String> enumeration = dictionary.keys();

    while (enumeration.hasMoreElements()) {
      String key = enumeration.nextElement();
      map.put(key, dictionary.get(key).toString());
    }
    return map;
  }

  /**
   * Copies all properties with a given qualified name prefix to a new map with a non-qualified
   * name.
   *
   * <p><b>Example:</b> for
   *
   * <ul>
   *   <li><code>input</code>: assume a map with keys: a.b, a.b.c, a.b.d, ad.e and values: 1, 2, 3,
   *       4
   *   <li><code>prefix</code>: a.b
   * </ul>
   *
   * result will contain
   *
   * <ul>
   *   <li>(without prefix): c = 2, d = 3
   *   <li>(with prefix): a.b = 1, a.b.c = 2, a.b.d = 3
   * </ul>
   *
   * @param properties all properties
   * @param prefix prefix used to find. If empty string or null, empty map is returned. If prefix is
   *     given with a '.' at the end, e.g. <code>a.b.</code>, several options exists: either only
   *     properties prefixed with <code>a.b.</code> are matched, or if also a property exists exactly
   *     with name <code>a.b</code>, this will match too. To include both, set keepPrefix.
   * @param keepPrefix if keepPrefix is true, prefix is not removed.
   * @return the cropped map.
   */
  public static Map<String, String> matchingSubset(
      Map<String, String> properties, final String prefix, final boolean keepPrefix) {
    Map<String, String> result = new HashMap<>();

    if (prefix == null || prefix.length() == 0) {
      return result;
    }

    String prefixSelf; // Match exactly the self name, not only children of self will match
    String prefixMatch; // Match children

    // Example: prefix "a.b" gives the self name "a.b" and the child match "a.b."; prefix "a.b."
    // gives the same pair, so "ab.x" is never matched.
    if (prefix.charAt(prefix.length() - 1) != '.') {
      // Use prefix without '.' at end (match prefix and deeper).
      prefixSelf = prefix;
      prefixMatch = prefix + '.';
    } else {
      // Use prefix with '.' at end (match insides recursive).
      prefixSelf = prefix.substring(0, prefix.length() - 1);
      prefixMatch = prefix;
    }

    for (Map.Entry<String, String> entry : properties.entrySet()) {
      if (keepPrefix) {
        // Only with keepPrefix is the exact self key kept; without it, that key would strip down
        // to an empty name and is skipped.
        if (entry.getKey().startsWith(prefixMatch) || entry.getKey().equals(prefixSelf)) {
          result.put(entry.getKey(), entry.getValue());
        }
      } else {
        if (entry.getKey().startsWith(prefixMatch)) {
          // Keys that strip to the same name cannot collide, because each full key is distinct and
          // shares the same prefix.
          result.put(entry.getKey().substring(prefixMatch.length()), entry.getValue());
        }
      }
    }
    return result;
  }

  /**
   * Gives "" both for a missing key and for a null map, so callers cannot tell these apart from an
   * empty value.
   */
  public static String getProperty(Map<String, String> properties, String key) {
    log.debug("Get value for '" + key + "' from: " + properties);
    // A key that is present but holds null still goes on to sanitizeValue.
    if (properties != null && properties.keySet().contains(key)) {
      return PropertyUtil.sanitizeValue(properties.get(key));
    }
    return "";
  }

  public static float round(float value, int decimalPlace) {
    // Starting from the decimal text avoids binary noise; 2.675 rounded to 2 places gives 2.68,
    // where new BigDecimal(2.675) would give 2.67.
    BigDecimal bd = new BigDecimal(Float.toString(value));
    // decimalPlace may be negative; -1 rounds 125 to 130.
    bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
    return bd.floatValue();
  }

  public static double round(double value, int decimalPlace) {
    BigDecimal bd = new BigDecimal(Double.toString(value));
    bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
    return bd.doubleValue();
  }

  /**
   * Returns "" outside an OSGi framework, where no bundle is found.
   */
  public static String getVersion() {
    Bundle bundle = FrameworkUtil.getBundle(Util.class);
    if (bundle != null) {
      return bundle.getVersion().toString();
    }
    return "";
  }
}
