/*
 * Karaf shell command presence:enable; enables the simulator, if the base class supplies one, then
 * calls printStatus.
 */
package at.wellaza.homer.shell.presence.commands;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "presence", name = "enable", description = "Enable presence simulator.")
@Service
public class PresenceEnable extends CommandSupport {
    public Object execute() throws Exception {
        // The null check lets the command run without error when no simulator is available.
        if (this.getPresenceSimulator() != null) {
            this.getPresenceSimulator().enable();
        }

        // Reached even when the null check skipped enabling.
        printStatus();

        return null;
    }
}
