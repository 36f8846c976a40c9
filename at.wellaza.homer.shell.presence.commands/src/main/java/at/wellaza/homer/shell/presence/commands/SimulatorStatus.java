/*
 * Karaf shell command that only prints the simulator status, leaving any check for a missing
 * simulator to printStatus.
 */
package at.wellaza.homer.shell.presence.commands;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "presence", name = "simulator-status", description = "Show the status of the presence simulator.")
@Service
public class SimulatorStatus extends CommandSupport {
    @Override
    public Object execute() throws Exception {
        this.printStatus();

        return null;
    }
}
