/*
 * Static helpers for presence processing that turn dictionaries into string maps, pick out keys
 * under a dotted prefix, read and rewrite property values, and parse time-period strings. A period
 * is either "start+minutes" or "start-end". getEndTime first calls getStartTime and then works out
 * the end from the text after the separator.
 */
package at.wellaza.homer.processing.presence.util;

import at.ac.ait.hbs.homer.core.common.util.PropertyUtil;
import at.wellaza.homer.processing.presence.Constants;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.LocalTime;

public class Util {

  private static final Logger log = Logger.getLogger(Util.class);
  
  /**
   * Each value is stored as its toString form. A null dictionary gives an empty map rather than
   * null.
   */
  public static Map<String, String> toMap(Dictionary<String, ?> dictionary) {
    if (dictionary == null) {
      return new HashMap<String, String>();
    }
    Map<String, String> map = new HashMap<String, String>(dictionary.size());
    Enumeration<String> keyEnum = dictionary.keys();

    while (keyEnum.hasMoreElements()) {
      String key = keyEnum.nextElement();
      String value = dictionary.get(key).toString();
      map.put(key, value);
    }
    return map;
  }
  
  public static Map<String, String> matchingSubset(Map<String, String> properties,
                                                   String rootKey,
                                                   boolean includeRootKey) {
    Map<String, String> result = new HashMap<String, String>();
    
    if ((rootKey == null) || (rootKey.length() == 0)) {
      return result;
    }
    
    // rootKeyMin is the prefix without a trailing dot and rootKeyMax is the prefix with one, so
    // "a" and "a." behave alike. With includeRootKey false, "a.b" is stored as "b" and the bare
    // key "a" is left out.
    String rootKeyMin = rootKey;
    String rootKeyMax = rootKey;
    if (rootKey.charAt(rootKey.length() - 1) != '.') {
      rootKeyMax += '.';
    } else {
      rootKeyMin = rootKey.substring(0, rootKey.length() - 1);
    }
    
    for (String key : properties.keySet()) {
      if (includeRootKey) {
        if (key.startsWith(rootKeyMax) || key.equals(rootKeyMin)) {
          result.put(key, properties.get(key));
        }
      } else {
        if (key.startsWith(rootKeyMax)) {
          result.put(key.substring(rootKeyMax.length()), properties.get(key));
        }
      }
    }
    
    return result;
  }
  
  public static String getProperty(final Map<String, String> properties, String key) {
    log.debug("Get value for '" + key + "' from: " + properties);
    // Returns the value after PropertyUtil.sanitizeValue, or an empty string when the map is null
    // or lacks the key.
    if ((properties != null) && properties.keySet().contains(key)) {
      return PropertyUtil.sanitizeValue(properties.get(key));
    }
    return "";
  }

  /**
   * Replaces every occurrence of oldValue with newValue in all property values.
   */
  public static void replaceProperty(Map<String, String> properties,
                                     String oldValue, String newValue) {
    for (String key : properties.keySet()) {
      String value = properties.get(key);
      // This is a literal substring replacement, not a regular expression.
      if (value.contains(oldValue)) {
        properties.put(key, value.replace(oldValue, newValue));
      }
    }
  }
  
  public static LocalTime getStartTime(String timePeriod) {
    if ((timePeriod != null) && !timePeriod.isEmpty()) {
      
      //Defined period
      String period;
      // '+' is checked before '-', so "08:00+30" yields "08:00". Any exception from parsing gives
      // null.
      if (timePeriod.contains("+")) {
        period = timePeriod.substring(0,timePeriod.indexOf("+"));
      } else if (timePeriod.contains("-")) {
        period = timePeriod.substring(0,timePeriod.indexOf("-"));
      } else {
        period = timePeriod;
      }
      
      try {
        return Constants.parseTime(period);
      } catch (Throwable t) { }
    }
    return null;
  }
  
  public static LocalTime getEndTime(String timePeriod) {
    LocalTime endTime = getStartTime(timePeriod);
    if ((timePeriod != null) && !timePeriod.isEmpty()) {
      
      //Defined duration
      if (timePeriod.contains("+") && (endTime != null)) {
        // For "08:00+30", the start 08:00 plus 30 minutes gives 08:30. A non-integer duration
        // throws NumberFormatException to the caller.
        endTime = endTime.plusMinutes(Integer.parseInt(timePeriod.substring(timePeriod.indexOf("+") + 1)));
      //Use defined end time
      } else if (timePeriod.contains("-")) {
        try {
        // For "08:00-09:00", the text after the first '-' is parsed. A parse failure makes the end
        // time null.
        endTime = Constants.parseTime(timePeriod.substring(timePeriod.indexOf("-") + 1));
        } catch (Throwable t) {
          endTime = null;
        }
      } else {
        // A period with neither '+' nor '-' has no end time, even though its start parses.
        endTime = null;
      }
    } else {
      endTime = null;
    }
      
    return endTime;
  }

}
