/*
 * Contract for listing detected MAC addresses and adding a device to the hardware ID cache.
 */
package at.wellaza.homer.hwabstraction.amazon.dash;

import at.ac.ait.hbs.homer.core.common.model.DBDevice;

import java.util.List;

import org.pcap4j.util.MacAddress;

public interface AmazonDashHardware {

    public List<MacAddress> getDetectedMacAddresses();

    public void addDeviceToCache(DBDevice device);

}
