/*
 * Wraps pcap4j for setting up packet capture and recognising devices by their MAC addresses. It
 * can report whether the native capture library loads, and find the capture interface whose IPv4
 * subnet contains a given address. It can also list every host address on an interface's subnets,
 * or pick the interface's first IPv4 or IPv6 address. MAC text is parsed into a MacAddress, and
 * its vendor prefix is checked against a fixed list. That list is filled once at class load and is
 * shared by all callers.
 */
package at.wellaza.homer.hwabstraction.amazon.dash.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.util.SubnetUtils;
import org.pcap4j.core.PcapAddress;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;
import org.pcap4j.packet.namednumber.Oui;
import org.pcap4j.util.MacAddress;

public class PcapUtil {

    // known Amazon OUIs
    private static final List<Oui> ouiCache = new ArrayList<>();

    static {
        // Each prefix goes through registerOui, so it lands both in the local list that
        // isAmazonMacAddress reads and in pcap4j's global Oui registry.
        registerOui(new Oui(0xF0D2F1, "Amazon"));
        registerOui(new Oui(0x8871E5, "Amazon"));
        registerOui(new Oui(0x74C246, "Amazon"));
        registerOui(new Oui(0xF0272D, "Amazon"));
        registerOui(new Oui(0x0C47C9, "Amazon"));
        registerOui(new Oui(0xA002DC, "Amazon"));
        registerOui(new Oui(0x747548, "Amazon"));
        registerOui(new Oui(0xAC63BE, "Amazon"));
        registerOui(new Oui(0x44650D, "Amazon"));
        registerOui(new Oui(0x50F5DA, "Amazon"));
        registerOui(new Oui(0x84D6D0, "Amazon"));
        registerOui(new Oui(0x34D270, "Amazon"));
    }

    /**
     * Called only from the static initializer; the list is a plain ArrayList, so registering the
     * same prefix twice would add a second equal entry.
     */
    private static void registerOui(Oui oui) {
        ouiCache.add(oui);
        Oui.register(oui);
    }

    private PcapUtil() {}

    /**
     * Throwable is caught because a native library that cannot be loaded can surface as an Error
     * rather than an Exception.
     */
    public static final boolean isPCapPresent() {
        try {
            Pcaps.libVersion();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns null instead of throwing when the library is unusable, so callers must check for
     * null.
     */
    public static final String getPCapVersion() {
        try {
            return Pcaps.libVersion();
        } catch (Throwable e) {
            return null;
        }
    }

    public static final PcapNetworkInterface getNetworkInterfaceForIP(String someIP) throws IOException {
        List<PcapNetworkInterface> allDevs = new ArrayList<PcapNetworkInterface>();
        try {
            allDevs.addAll(Pcaps.findAllDevs());
        } catch (PcapNativeException ex) {
            // Only the message is carried over; the native exception is not attached as the cause.
            throw new IOException(ex.getMessage());
        }

        if (allDevs.isEmpty()) {
            throw new IOException("No NIF to capture.");
        }

        for (PcapNetworkInterface nif : allDevs) {
            for (PcapAddress address : nif.getAddresses()) {
                // Entries without a netmask, and IPv6 ones, cannot form an IPv4 subnet and are skipped.
                if (address != null && isIPv4Address(address.getAddress()) && address.getNetmask() != null) {
                    SubnetUtils subnet = new SubnetUtils(address.getAddress().getHostAddress(),
                            address.getNetmask().getHostAddress());
                    if (subnet.getInfo().isInRange(someIP)) {
                        return nif;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Gathers host addresses from every subnet on the interface, without duplicates and in
     * first-seen order. A /24 contributes 254 addresses. Entries SubnetUtils rejects, such as IPv6
     * ones, are dropped by the catch, and a null interface gives an empty list.
     */
    public static final List<String> getAllIPsForNetworkInterface(PcapNetworkInterface nif) {
        List<String> result = new ArrayList<String>();

        if (nif != null) {
            for (PcapAddress address : nif.getAddresses()) {
                if (address != null && address.getAddress() != null && address.getNetmask() != null) {
                    try {
                        SubnetUtils subnet = new SubnetUtils(address.getAddress().getHostAddress(), address.getNetmask()
                                .getHostAddress());

                        for (String ip : subnet.getInfo().getAllAddresses()) {
                            if (!result.contains(ip)) {
                                result.add(ip);
                            }
                        }
                    } catch (Throwable e) {
                        // Ignore
                    }
                }
            }
        }

        return result;
    }

    /**
     * Takes the first IPv4 entry in the interface's address order; nif must not be null.
     */
    public static InetAddress getIPv4Address(PcapNetworkInterface nif) {
        for (PcapAddress address : nif.getAddresses()) {
            if (address != null && address.getAddress() != null && isIPv4Address(address.getAddress())) {
                return address.getAddress();
            }
        }

        return null;
    }

    public static InetAddress getIPv6Address(PcapNetworkInterface nif) {
        for (PcapAddress address : nif.getAddresses()) {
            if (address != null && address.getAddress() != null && isIPv6Address(address.getAddress())) {
                return address.getAddress();
            }
        }

        return null;
    }

    public static boolean isIPv4Address(InetAddress address) {
        if (address != null && address instanceof Inet4Address) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isIPv6Address(InetAddress address) {
        if (address != null && address instanceof Inet6Address) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses colon-separated text first and then hyphen-separated text after trimming. It returns
     * null for null or empty input, or for text that neither form accepts.
     */
    public static MacAddress getMACAddress(String macAddress) {
        if (macAddress != null && !macAddress.isEmpty()) {
            MacAddress result = null;
            try {
                result = MacAddress.getByName(macAddress.trim(), ":");
            } catch (Throwable e) {
                // ignore
            }

            if (result == null) {
                try {
                    result = MacAddress.getByName(macAddress.trim(), "-");
                } catch (Throwable e) {
                    // ignore
                }
            }

            return result;
        }

        return null;
    }

    /**
     * Only the three-byte vendor prefix is compared with the list built in the static block; null
     * gives false.
     */
    public static boolean isAmazonMacAddress(MacAddress macAddress) {
        if (macAddress != null && ouiCache.contains(macAddress.getOui())) {
            return true;
        } else {
            return false;
        }
    }
}
