/*
 * Builds a fresh StringsCompleter on each call, filled with every TimeUnit name in enum order, and
 * lets it match what was typed and fill the candidate list.
 */
package at.wellaza.homer.shell.data.commands.completers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;

/**
 * Offers the TimeUnit constant names as completions for the unit argument of data display.
 */
@Service
public class TimeUnitCompleter implements Completer {

    public int complete(Session session, CommandLine commandLine, List<String> candidates) {
        StringsCompleter delegate = new StringsCompleter();
        for (TimeUnit unit : TimeUnit.values()) {
            // The names are upper case, so the unit must be typed as MINUTES; DataCommandsTest
            // shows that lower-case minutes is rejected.
            delegate.getStrings().add(unit.name());
        }
        return delegate.complete(session, commandLine, candidates);
    }
}
