/*
 * Karaf shell command presence:disable; disables the simulator, if the base class supplies one,
 * then calls printStatus.
 */
package at.wellaza.homer.shell.presence.commands;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "presence", name = "disable", description = "Disable presence simulator.")
@Service
public class PresenceDisable extends CommandSupport {
    public Object execute() throws Exception {
        // The null check lets the command run without error when no simulator is available.
        if (this.getPresenceSimulator() != null) {
            this.getPresenceSimulator().disable();
        }

        // Reached even when the null check skipped disabling.
        printStatus();

        return null;
    }
}
