/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.util;

public final class PropertyUtil {
    private PropertyUtil() {
    }

    /** Trims a configuration value and drops the double quotes around it; null stays null. */
    public static String sanitizeValue(String value) {
        if (value == null) {
            return null;
        }
        String result = value.trim();
        if (result.length() >= 2 && result.startsWith("\"") && result.endsWith("\"")) {
            result = result.substring(1, result.length() - 1);
        }
        return result;
    }
}
