/*
 * Shell command that turns a MAC address string into the numeric hardware ID used to match
 * devices.
 */
package at.wellaza.homer.hwabstraction.amazon.dash.commands;

import at.wellaza.homer.hwabstraction.amazon.dash.commands.completers.MacAddressCompleter;
import at.wellaza.homer.hwabstraction.amazon.dash.util.PcapUtil;
import at.wellaza.homer.hwabstraction.amazon.dash.util.Util;

import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Command(
        scope = "dash",
        name = "mac-convert",
        description = "Convert MAC address to a valid hardware ID."
)
@Service
public class AmazonDashConvertMAC extends CommandSupport {

    /**
     * Tab completion offers the MAC addresses the hardware service has detected so far.
     */
    @Argument(
            index = 0,
            name = "MAC",
            description = "The MAC address that should be converted to a valid hardware ID.",
            required = true,
            multiValued = false
    )
    @Completion(MacAddressCompleter.class)
    String sMAC;

    @Override
    public Object execute() throws Exception {
        // Parses the text via PcapUtil, converts the MAC to a Long with Util.getLongFromMAC and
        // prints it in decimal; the capture code matches that same Long against each device's
        // hardware ID.
        printLine(Util.getLongFromMAC(PcapUtil.getMACAddress(sMAC)).toString());
        return null;
    }

}
