/*
 * Karaf shell command that prints the presence simulator's variables as a header followed by name
 * and value pairs, each padded to 15 characters, with "---" shown for a null value. Without a
 * simulator it prints nothing.
 */
package at.wellaza.homer.shell.presence.commands;

import java.util.Map;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "presence", name = "simulator-variables", description = "Show the variables used for presence simulator.")
@Service
public class SimulatorVariables extends CommandSupport {
    protected static final String LIST_HEADER_FORMAT = "%-15s %-15s";
    protected static final String LIST_OUTPUT_FORMAT = "%-15s %-15s";
    protected static final String UNKNOWN = "---";

    protected static final String ITEM_NAME = "Name";
    protected static final String ITEM_VALUE = "Value";

    @Override
    public Object execute() throws Exception {
        if (this.getPresenceSimulator() != null) {
            Map<String, String> items = this.getPresenceSimulator().getVariables();

            this.getConsole().println(String.format(LIST_HEADER_FORMAT,
                    ITEM_NAME, ITEM_VALUE));
            // Lines follow the iteration order of the returned map's key set, with no sorting
            // here.
            for (String key : items.keySet()) {
                this.getConsole().println(String.format(LIST_OUTPUT_FORMAT,
                        key,
                        items.get(key) == null ? UNKNOWN : items.get(key)));
            }
        }

        return null;
    }
}
