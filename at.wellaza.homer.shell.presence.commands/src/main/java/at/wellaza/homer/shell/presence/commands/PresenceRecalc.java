/*
 * Karaf shell command presence:recalc; asks the simulator, when one is present, to recalculate,
 * without calling printStatus afterwards.
 */
package at.wellaza.homer.shell.presence.commands;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(scope = "presence", name = "recalc", description = "Recalculate the times for the presence simulator.")
@Service
public class PresenceRecalc extends CommandSupport {
    public Object execute() throws Exception {
        // With no simulator, this command does nothing and still returns normally.
        if (this.getPresenceSimulator() != null) {
            this.getPresenceSimulator().recalculate();
        }

        return null;
    }
}
