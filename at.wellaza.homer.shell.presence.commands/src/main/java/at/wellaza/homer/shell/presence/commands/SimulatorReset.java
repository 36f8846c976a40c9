/*
 * Karaf shell command that resets devices to their calculated status through the presence
 * simulator when available, and gives no output otherwise.
 */
package at.wellaza.homer.shell.presence.commands;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "presence", name = "simulator-reset", description = "Reset all devices to their calculated status.")
@Service
public class SimulatorReset extends CommandSupport {
    @Override
    public Object execute() throws Exception {
        if (this.getPresenceSimulator() != null) {
            this.getPresenceSimulator().reset();
        }

        return null;
    }
}
