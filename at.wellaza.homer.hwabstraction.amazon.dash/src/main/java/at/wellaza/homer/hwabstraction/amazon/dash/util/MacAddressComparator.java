package at.wellaza.homer.hwabstraction.amazon.dash.util;

import java.util.Comparator;

import org.pcap4j.util.MacAddress;

/**
 * Orders MAC addresses by their bytes, read as unsigned numbers from the first byte on.
 */
public class MacAddressComparator implements Comparator<MacAddress> {

    @Override
    public int compare(MacAddress a, MacAddress b) {
        byte[] x = a.getAddress();
        byte[] y = b.getAddress();
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int result = Integer.compare(x[i] & 0xFF, y[i] & 0xFF);
            // & 0xFF reads each byte as 0 to 255, so 0xff sorts after 0x7f rather than before it
            // as a signed -1.
            if (result != 0) {
                return result;
            }
        }
        // When one address is a prefix of the other, the shorter one sorts first.
        return Integer.compare(x.length, y.length);
    }

}
