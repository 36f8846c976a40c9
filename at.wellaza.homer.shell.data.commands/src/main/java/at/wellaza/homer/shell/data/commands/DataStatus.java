/*
 * Shell command "data status": reports, through the shared printStatus, whether each of the five
 * data services is currently injected, one console line each.
 */
package at.wellaza.homer.shell.data.commands;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

/**
 * Command which prints the status of the services.
 */
@Command(scope = "data", name = "status", description = "Show the status of the services.")
@Service
public class DataStatus extends CommandSupport {

    public Object execute() throws Exception {
        printStatus();
        return null;
    }
}
