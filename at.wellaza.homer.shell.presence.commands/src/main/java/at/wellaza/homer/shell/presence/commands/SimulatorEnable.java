/*
 * Karaf shell command that enables the presence simulator when one is available, then prints the
 * status in either case.
 */
package at.wellaza.homer.shell.presence.commands;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "presence", name = "simulator-enable", description = "Enable presence simulator.")
@Service
public class SimulatorEnable extends CommandSupport {
    @Override
    public Object execute() throws Exception {
        if (this.getPresenceSimulator() != null) {
            this.getPresenceSimulator().enable();
        }

        this.printStatus();

        return null;
    }
}
