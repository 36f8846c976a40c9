/*
 * Implements the presence variables shell command, which prints the simulator's variables as
 * padded name and value columns.
 */
package at.wellaza.homer.shell.presence.commands;

import java.util.Map;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "presence", name = "variables", description = "Show the variables used for presence simulator.")
@Service
public class PresenceVariables extends CommandSupport {
    protected static final String LIST_HEADER_FORMAT = "%-15s %-15s";
    protected static final String LIST_OUTPUT_FORMAT = "%-15s %-15s";
    protected static final String UNKNOWN = "---";
    protected static final String ITEM_NAME = "Name";
    protected static final String ITEM_VALUE = "Value";

    @Override
    public Object execute() throws Exception {
        // Without a simulator nothing is printed, not even the header.
        if (getPresenceSimulator() != null) {
            Map<String, String> items = getPresenceSimulator().getVariables();
            getConsole().println(String.format(LIST_HEADER_FORMAT, ITEM_NAME, ITEM_VALUE));
            // Lines follow the key order of the map returned by the simulator, and a null value
            // prints as ---.
            for (String key : items.keySet()) {
                getConsole().println(String.format(LIST_OUTPUT_FORMAT, key, items.get(key) == null ? UNKNOWN : items.get(key)));
            }
        }
        return null;
    }
}
