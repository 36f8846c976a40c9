/* Stand-in for the HOMER core API (not served by any registry): only what the add-on bundles call. */
package at.ac.ait.hbs.homer.core.common.event.util;

import java.util.regex.Pattern;

public final class EventTopicMatcher {
    private EventTopicMatcher() {
    }

    /** True when the topic matches the filter, in which '*' stands for any run of characters. */
    public static boolean isMatch(String topic, String filter) {
        if (topic == null || filter == null) {
            return false;
        }
        String[] parts = filter.split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.matches(regex.toString(), topic);
    }
}
