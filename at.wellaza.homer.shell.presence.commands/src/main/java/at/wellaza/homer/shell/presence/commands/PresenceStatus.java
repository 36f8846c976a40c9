/*
 * Karaf shell command presence:status; only calls the shared printStatus and changes no simulator
 * state itself.
 */
package at.wellaza.homer.shell.presence.commands;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "presence", name = "status", description = "Show the status of the presence simulator.")
@Service
public class PresenceStatus extends CommandSupport {
    public Object execute() throws Exception {
        printStatus();

        // Returns null, so the command hands no result value back to the shell.
        return null;
    }
}
