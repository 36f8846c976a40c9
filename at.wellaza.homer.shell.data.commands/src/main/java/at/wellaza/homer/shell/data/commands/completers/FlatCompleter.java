package at.wellaza.homer.shell.data.commands.completers;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.model.DBFlat;

import java.util.List;

import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;

/**
 * Offers existing flat ids as completions for the flat argument of data display.
 */
@Service
public class FlatCompleter implements Completer {

    @Reference
    private DataAccess dataAccess;

    /**
     * Any failure leaves the candidate list empty, so completion offers nothing instead of
     * breaking the shell.
     */
    public int complete(Session session, CommandLine commandLine, List<String> candidates) {
        // delegate string completer
        StringsCompleter delegate = new StringsCompleter();
        try {
            // Without a data access reference there is nothing to offer, and the delegate
            // completes from an empty list.
            if(dataAccess != null) {
                // fetch all flats
                List<DBFlat> flats = dataAccess.getFlats();
                for (DBFlat flat : flats) {
                    // Ids are offered as their string form, matching how the Integer flat argument
                    // is typed on the command line.
                    delegate.getStrings().add(flat.getId().toString());
                }
            }
        }
        catch(Exception ignore) {
            // ignore for now, just don't give autocompletion for values
        }

        // now let the completer do the work for figuring out what to offer.
        return delegate.complete(session, commandLine, candidates);
    }

    public final void setDataAccess(final DataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }
}
