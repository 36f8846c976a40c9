/*
 * Karaf completer that suggests the MAC addresses currently known to the hardware service. It
 * collects them as strings and lets StringsCompleter match them against the typed word.
 */
package at.wellaza.homer.hwabstraction.amazon.dash.commands.completers;

import at.wellaza.homer.hwabstraction.amazon.dash.AmazonDashHardware;

import java.util.List;

import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;
import org.pcap4j.util.MacAddress;

@Service
public class MacAddressCompleter implements Completer {

    @Reference
    private AmazonDashHardware amazonDashHardware;

    // ------------------------------------------------------------------------

    public MacAddressCompleter() {
        // empty
    }

    public final void setAmazonDashHardware(AmazonDashHardware amazonDashHardware) {
        this.amazonDashHardware = amazonDashHardware;
    }

    // ------------------------------------------------------------------------

    @Override
    public int complete(final Session session, final CommandLine commandLine, final List<String> candidates) {
        final StringsCompleter delegate = new StringsCompleter();

        // Any failure while reading the addresses is swallowed, so completion still proceeds with
        // whatever strings were added before it.
        try {
            // Without the service the list stays empty and no candidates are offered.
            if (amazonDashHardware != null) {
                for (MacAddress macAddress : amazonDashHardware.getDetectedMacAddresses()) {
                    delegate.getStrings().add(macAddress.toString());
                }
            }
        } catch (Exception e) {
            // no action required
        }

        // The delegate's return value is passed through unchanged as this completer's result.
        return delegate.complete(session, commandLine, candidates);
    }

}
