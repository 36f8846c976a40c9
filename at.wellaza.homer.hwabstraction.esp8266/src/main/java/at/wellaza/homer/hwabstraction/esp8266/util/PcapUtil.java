/*
 * Provides static helpers that test whether an address is IPv4 or IPv6, and that parse a MAC
 * address string, trying ':' first and then '-' as the separator.
 */
package at.wellaza.homer.hwabstraction.esp8266.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import org.pcap4j.util.MacAddress;

public class PcapUtil {

  private PcapUtil() {
    super();
  }

  public static boolean isIPv4Address(InetAddress addr) {
    // A null address yields false instead of an exception.
    if (addr != null && addr instanceof Inet4Address) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isIPv6Address(InetAddress addr) {
    if (addr != null && addr instanceof Inet6Address) {
      return true;
    } else {
      return false;
    }
  }

  public static MacAddress getMACAddress(String macAddress) {
    if (macAddress != null && !macAddress.isEmpty()) {
      // attempt to parse MAC from string
      MacAddress result = null;
      // try ":" as separator
      try {
        // Any failure is swallowed so the second separator can be tried. For example,
        // "aa-bb-cc-dd-ee-ff" fails here and parses below.
        result = MacAddress.getByName(macAddress.trim(), ":");
      } catch (Throwable t) {
        // ignore, will try other separator
      }
      if (result == null) {
        // try "-" as separator
        try {
          result = MacAddress.getByName(macAddress.trim(), "-");
        } catch (Throwable t) {
          // ignore
        }
      }
      // Null when both attempts fail, so callers get no error for malformed input. Surrounding
      // spaces are trimmed before each attempt.
      return result;
    }

    return null;
  }
}
