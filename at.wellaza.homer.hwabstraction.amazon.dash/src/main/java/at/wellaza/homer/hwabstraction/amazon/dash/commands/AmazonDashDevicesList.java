/*
 * Shell command that prints each MAC address seen by the hardware service as a table of address,
 * vendor name and an Amazon marker, sorted by MacAddressComparator. If the service reference is
 * missing it prints an error instead of a table.
 */
package at.wellaza.homer.hwabstraction.amazon.dash.commands;

import at.wellaza.homer.hwabstraction.amazon.dash.util.MacAddressComparator;
import at.wellaza.homer.hwabstraction.amazon.dash.util.PcapUtil;

import java.util.Collections;
import java.util.List;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.Col;
import org.apache.karaf.shell.support.table.Row;
import org.apache.karaf.shell.support.table.ShellTable;
import org.pcap4j.util.MacAddress;

@Command(
        scope = "dash",
        name = "device-list",
        description = "Show currently detected devices"
)
@Service
public class AmazonDashDevicesList extends CommandSupport {

    /**
     * Shown in the Organization column when the address has no known OUI.
     */
    protected static final String UNKNOWN = "---";

    // ------------------------------------------------------------------------

    @Override
    public Object execute() throws Exception {
        // The service reference can be unset, so this check guards the calls below against a
        // NullPointerException.
        if (getAmazonDashHardware() != null) {
            ShellTable table = new ShellTable();
            table.column(new Col("MAC").alignLeft());
            table.column(new Col("Organization").alignLeft());
            table.column(new Col("Dash Button").alignLeft());

            // The service hands out a copy, so sorting it leaves the service's own list alone.
            List<MacAddress> macAddresses = getAmazonDashHardware().getDetectedMacAddresses();
            Collections.sort(macAddresses, new MacAddressComparator());

            for (MacAddress item : macAddresses) {
                Row row = table.addRow();
                row.addContent(item.toString());
                row.addContent((item.getOui() == null) ? UNKNOWN : item.getOui().name());
                // Marks with X the addresses that PcapUtil classifies as Amazon, the candidates
                // for Dash buttons.
                row.addContent(PcapUtil.isAmazonMacAddress(item) ? "X" : "");
            }
            table.print(getConsole());
        } else {
            printError(ERROR_AMAZON_DASH_HARDWARE);
        }
        return null;
    }

}
