package at.wellaza.homer.shell.data.commands.completers;

import java.util.List;

import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;

/**
 * Accepts a typed whole number as the period of data display. The shell completes an argument only
 * when every argument before it is accepted by its completer, so the unit completion needs this one.
 */
@Service
public class PeriodCompleter implements Completer {

    /**
     * Only the text before the cursor is considered. For "46" with the cursor at its end, "46" is
     * the only candidate; an empty or non-numeric prefix gives none.
     */
    public int complete(Session session, CommandLine commandLine, List<String> candidates) {
        StringsCompleter delegate = new StringsCompleter();
        String typed = commandLine.getCursorArgument();
        if (typed != null && typed.substring(0, commandLine.getArgumentPosition()).matches("\\d+")) {
            delegate.getStrings().add(typed.substring(0, commandLine.getArgumentPosition()));
        }
        return delegate.complete(session, commandLine, candidates);
    }
}
