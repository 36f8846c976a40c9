/*
 * Static helpers turn configuration dictionaries into string maps, select keys by prefix, and read
 * or rewrite property values. They also handle time expressions. prepareProperty converts each
 * HH:MM inside brackets to minutes since midnight, evaluates the arithmetic with EvalEx, and
 * prints the result back as a time with Constants.TIME_FORMAT. getStartTime and getEndTime split
 * strings of the form "HH:MM+minutes" or "HH:MM-HH:MM". The logger is the only shared state.
 */
package at.wellaza.homer.processing.presence.util;

import at.ac.ait.hbs.homer.core.common.util.PropertyUtil;
import at.wellaza.homer.processing.presence.Constants;

import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalTime;

public class Util {

    private static final Logger log = Logger.getLogger(Util.class);

    /**
     * Helper method for converting a {@link Dictionary} to a {@link Map}.
     */
    public static Map<String, String> toMap(final Dictionary<String, ?> dictionary) {
        if (dictionary == null) {
            return new HashMap<String, String>();
        }

        final Map<String, String> map = new HashMap<String, String>(dictionary.size());
        for (final Enumeration<String> keys = dictionary.keys(); keys.hasMoreElements();) {
            final String key = keys.nextElement();
            // Each value is stored as its toString form, so non-string values become text.
            map.put(key, dictionary.get(key).toString());
        }
        return map;
    }

    /**
     * Returns all matching properties with a certain prefix. Unless keepPrefix
     * is set, the prefix is stripped from the returned keys.
     */
    public static Map<String, String> matchingSubset(
            final Map<String, String> properties,
            final String prefix,
            final boolean keepPrefix) {
        final Map<String, String> result = new HashMap<String, String>();
        if (prefix == null || prefix.length() == 0) {
            return result;
        }
        String prefixSelf;
        String prefixMatch;
        // Example: prefix "a.b" gives prefixSelf "a.b" and prefixMatch "a.b.". When the prefix is
        // stripped, key "a.b.c" is returned as "c", while the bare key "a.b" is kept only when
        // keepPrefix is true.
        if (prefix.charAt(prefix.length() - 1) != '.') {
            prefixSelf = prefix;
            prefixMatch = prefix + '.';
        } else {
            prefixSelf = prefix.substring(0, prefix.length() - 1);
            prefixMatch = prefix;
        }
        for (final String key: properties.keySet()) {

            if (keepPrefix) {
                if (key.startsWith(prefixMatch) || key.equals(prefixSelf)) {
                    result.put(key, properties.get(key));
                }
            } else {
                if (key.startsWith(prefixMatch)) {
                    result.put(key.substring(prefixMatch.length()), properties.get(key));
                }
            }
        }
        return result;
    }

    public static String getProperty(final Map<String, String> properties, final String key) {
        log.debug("Get value for '"+key+"' from: "+properties);
        // A null map and a missing key both give an empty string, never null.
        if (properties == null || !properties.keySet().contains(key)) {
            return "";
        } else {
            return PropertyUtil.sanitizeValue(properties.get(key));
        }
    }

    public static void replaceProperty(final Map<String, String> properties, final String target, final String replacement) {
        // Only values of keys already present are overwritten, so the key set is not changed while
        // it is iterated. Every occurrence of target within a value is replaced.
        for (final String key: properties.keySet()) {
            final String item = properties.get(key);
            if (item.contains(target)) {
                properties.put(key, item.replace(target, replacement));
            }
        }
    }
    
    public static String prepareProperty(final String property) {
        if (property == null || property.trim().isEmpty()) {
            return "";
        }

        String temp = property.trim();
        // All spaces are removed, so "(08:00 + 30)" is handled the same as "(08:00+30)".
        temp = temp.trim().replace(" ", ""); // remove spaces

        // evaluate value inside brackets
        String valueToReplace = getContentsInBrackets(temp);
        // where the search for the current bracket group started
        int fromIndex = 0;
        // Evaluates each outermost bracket group as arithmetic on minutes, e.g. "(08:00+30)"
        // becomes 480+30=510 and prints as the 08:30 time, then resumes searching after the
        // inserted text, or after a group that cannot be evaluated.
        while (valueToReplace != null) {
            // try to evaluate
            try {
                // The bracket characters stay in the converted text, and EvalEx treats them as
                // grouping.
                final Expression expr = new Expression(convertTimesToInt(valueToReplace));
                final BigDecimal evaluatedValueToReplace = expr.eval();
                final String replacement = printTimeFromInt(evaluatedValueToReplace);
                // String.replace changes every identical copy of this bracket group in temp, not
                // just the one that was found.
                temp = temp.replace(valueToReplace, replacement);

                // next
                fromIndex = temp.indexOf(replacement, fromIndex) + replacement.length();
                valueToReplace = getContentsInBrackets(temp, fromIndex);
            } catch (final Throwable ex) {
                log.error("Error evaluating expression '" + valueToReplace + "'");
                fromIndex = temp.indexOf(valueToReplace, fromIndex) + valueToReplace.length();
                valueToReplace = getContentsInBrackets(temp, fromIndex);
            }
        }
        return temp;
    }

    private static int getMinutesSinceMidnight(final LocalTime time) {
        return time.get(DateTimeFieldType.minuteOfDay());
    }

    private static String printTimeFromInt(final BigDecimal value) {
        // intValue drops any fraction, so 510.7 is printed as the time for 510 minutes.
        return printTimeFromInt(value.intValue());
    }

    private static String printTimeFromInt(final int value) {
        return Constants.TIME_FORMAT.print(timeFromInt(value));
    }

    private static LocalTime timeFromInt(final int minutesSinceMidnight) {
        // Example: 510 minutes gives 510 * 60 * 1000 = 30,600,000 ms, which is 08:30.
        return LocalTime.fromMillisOfDay(minutesSinceMidnight * 60 * 1000);
    }

    private static String getContentsInBrackets(final String value) {
        return getContentsInBrackets(value, 0);
    }

    /**
     * Finds the first "(" at or after fromIndex and counts nesting depth until the matching ")".
     * It returns the whole group including its outer brackets, or null when there is no "(" or the
     * brackets never balance. Example: "x(1+(2))y" gives "(1+(2))". Indices refer to the trimmed
     * text; prepareProperty passes text already stripped of spaces, so they match.
     */
    private static String getContentsInBrackets(final String value, final int fromIndex) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        final int openPos = value.trim().indexOf("(", fromIndex);
        if (openPos >= 0) {
            final String valueTemp = value.trim();
            int openCounter = 1;
            for (int i = openPos + 1; i < valueTemp.length(); i++) {
                if (valueTemp.charAt(i) == '(') {
                    openCounter++;
                } else if (valueTemp.charAt(i) == ')') {
                    openCounter--;
                }

                if (openCounter == 0) {
                    return value.trim().substring(openPos, i + 1);
                }
            }
        }
        // no matching bracket found
        return null;
    }

    private static String convertTimesToInt(final String value) {
        // Only exactly two digits, a colon and two digits are converted; something like "8:00" is
        // left as it is.
        final Pattern pattern = Pattern.compile("(\\d\\d:\\d\\d)");
        final Matcher matcher = pattern.matcher(value);
        final StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            final LocalTime time = Constants.parseTime(matcher.group());
            if (time != null) {
                matcher.appendReplacement(result, Integer.toString(getMinutesSinceMidnight(time)));
            } else {
                // When the match cannot be parsed as a time, the original text is put back
                // unchanged.
                matcher.appendReplacement(result, matcher.group());
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static LocalTime getStartTime(final String time) {
        if (time == null || time.trim().isEmpty()) {
            return null;
        }
        // cut off a relative or range part
        String tempTime = time.trim();
        // Example: "08:00+30" becomes "08:00" and "06:30-09:00" becomes "06:30". A "+" takes
        // precedence when both signs are present.
        if (tempTime.contains("+")) {
            tempTime = tempTime.substring(0, tempTime.indexOf("+"));
        } else if (time.contains("-")) {
            tempTime = tempTime.substring(0, tempTime.indexOf("-"));
        }

        try {
            // A parse failure is swallowed, and the method returns null.
            return Constants.parseTime(tempTime);
        } catch (final Throwable ex) {
            // unparsable start time
        }
        return null;
    }

    public static LocalTime getEndTime(final String time) {

        // The start is needed for the relative "+minutes" form below.
        final LocalTime startTime = getStartTime(time);

        if (time == null || time.isEmpty()) {
            return null;
        }

        // +60
        if (time.contains("+") && startTime != null) {
            // Example: "08:00+30" gives 08:00 plus 30 minutes, which is 08:30. The text after "+"
            // must be an integer, because a NumberFormatException from parseInt is not caught
            // here.
            return startTime.plusMinutes(Integer.parseInt(time.substring(time.indexOf("+") + 1)));
        }

        // 06:30-09:00
        if (time.contains("-")) {
            try {
                // Example: "06:30-09:00" gives 09:00. Text after "-" that cannot be parsed yields
                // null.
                return Constants.parseTime(time.substring(time.indexOf("-") + 1));
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }
}
