/*
 * Tests AmazonDashHardwareImpl by building ARP request frames by hand and passing them to
 * gotPacket as a packet capture would. Posted events are recorded through an EventAdmin proxy.
 * Shell commands run against a Session proxy whose console writes into a byte buffer. setUp sends
 * a device configuration change event so the hardware loads its devices from the shared data file
 * before any packet arrives. Tests cover a known button, an unknown sender and the device list,
 * presses while the device cache reloads, capture interface lookup, and MAC conversion with ':' or
 * '-' separators.
 */
package at.wellaza.homer.hwabstraction.amazon.dash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.event.EventProperties;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.ac.ait.hbs.homer.core.stub.InMemoryDataAccess;
import at.wellaza.homer.hwabstraction.amazon.dash.commands.AmazonDashConvertMAC;
import at.wellaza.homer.hwabstraction.amazon.dash.commands.AmazonDashDevicesList;
import at.wellaza.homer.hwabstraction.amazon.dash.commands.CommandSupport;
import at.wellaza.homer.hwabstraction.amazon.dash.impl.AmazonDashHardwareImpl;
import at.wellaza.homer.hwabstraction.amazon.dash.util.PcapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.karaf.shell.api.console.Session;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.pcap4j.packet.ArpPacket;
import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.namednumber.ArpHardwareType;
import org.pcap4j.packet.namednumber.ArpOperation;
import org.pcap4j.packet.namednumber.EtherType;
import org.pcap4j.util.MacAddress;

public class AmazonDashTest {

    private final List<Event> posted = new ArrayList<>();
    /**
     * One buffer collects the console output of every command run within a test, so the MAC
     * conversion test reads both runs' output in sequence.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final AmazonDashHardwareImpl hardware = new AmazonDashHardwareImpl();

    @Before
    public void setUp() {
        InMemoryDataAccess dataAccess = new InMemoryDataAccess();
        dataAccess.load(new File("../karaf/src/main/karaf/etc/homer-data.json"));
        hardware.setDataAccess(dataAccess);
        hardware.setEventAdmin((EventAdmin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EventAdmin.class },
                (proxy, method, args) -> posted.add((Event) args[0])));
        // Without this event the device cache would still be empty when the first ARP request
        // arrives.
        hardware.handleEvent(EventBuilder.createDevicesConfigurationChangeMessageEvent());
    }

    /** An ARP request from the given MAC, as the capture hands it over. */
    private void arpRequest(String mac) throws Exception {
        MacAddress src = MacAddress.getByName(mac);
        // A complete Ethernet ARP request: 6-byte hardware and 4-byte IPv4 address lengths, sent
        // from the given MAC to the broadcast address.
        ArpPacket.Builder arp = new ArpPacket.Builder().hardwareType(ArpHardwareType.ETHERNET).protocolType(EtherType.IPV4)
                .hardwareAddrLength((byte) 6).protocolAddrLength((byte) 4).operation(ArpOperation.REQUEST).srcHardwareAddr(src)
                .srcProtocolAddr(InetAddress.getByName("10.0.0.2")).dstHardwareAddr(MacAddress.ETHER_BROADCAST_ADDRESS)
                .dstProtocolAddr(InetAddress.getByName("10.0.0.1"));
        // paddingAtBuild fills the frame up to the Ethernet minimum length, as a real capture
        // would deliver it.
        hardware.gotPacket(new EthernetPacket.Builder().srcAddr(src).dstAddr(MacAddress.ETHER_BROADCAST_ADDRESS).type(EtherType.ARP)
                .payloadBuilder(arp).paddingAtBuild(true).build());
    }

    private <T extends CommandSupport> T command(T command) {
        command.setAmazonDashHardware(hardware);
        // getConsole returns an autoflushing PrintStream over the buffer, so output lands there at
        // once; every other Session method returns null.
        command.setSession((Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class },
                (proxy, method, args) -> method.getName().equals("getConsole") ? new PrintStream(console, true) : null));
        return command;
    }

    @Test
    public void aKnownButtonPostsItsMessageAndEverySenderIsListed() throws Exception {
        // The first MAC belongs to device 1 in the data file, so one request posts one
        // button-pressed message for that device.
        arpRequest("0c:47:c9:12:34:56");
        assertEquals(1, posted.size());
        DBMessage message = (DBMessage) posted.get(0).getProperty(EventProperties.MESSAGE.name());
        assertEquals(Integer.valueOf(1), message.getDeviceId());
        assertEquals(DeviceMessageType.MDC_AI_FLAG_SENSOR_BUTTON_PRESSED, message.getMessageType());

        // The unknown MAC posts nothing, while a second press of the known button posts again,
        // which makes two events in total.
        arpRequest("02:00:00:00:00:01");
        arpRequest("0c:47:c9:12:34:56");
        assertEquals(2, posted.size());

        command(new AmazonDashDevicesList()).execute();
        String out = console.toString();
        // (?s) lets .* span lines; the pattern requires the unknown sender's row ("unknown", empty
        // last column) to come before the known button's row ("Amazon", then X).
        assertTrue(out, out.matches("(?s).*02:00:00:00:00:01 +\\| unknown +\\| *\n.*0c:47:c9:12:34:56 +\\| Amazon +\\| X.*"));
    }

    @Test
    public void aKnownButtonIsFoundWhileTheDeviceCacheReloads() throws Exception {
        // 2000 reloads on a second thread overlap the presses on this thread; every press must
        // find its button, so presses and posted events have to match in count.
        Thread reload = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                hardware.handleEvent(EventBuilder.createDevicesConfigurationChangeMessageEvent());
            }
        });
        reload.start();
        int presses = 0;
        // If the reload thread ends before the first check, no press is sent and the assertion
        // compares 0 with 0.
        while (reload.isAlive()) {
            arpRequest("0c:47:c9:12:34:56");
            presses++;
        }
        assertEquals(presses, posted.size());
    }

    @Test
    public void theCaptureInterfaceIsFoundPastIPv6Addresses() throws Exception {
        // The test is skipped, not failed, where the pcap library cannot be found.
        Assume.assumeTrue(PcapUtil.isPCapPresent());
        assertEquals("lo", PcapUtil.getNetworkInterfaceForIP("127.0.0.1").getName());
    }

    @Test
    public void convertsAMacWithEitherSeparator() throws Exception {
        for (String mac : new String[] { "0c:47:c9:12:34:56", "0C-47-C9-12-34-56" }) {
            AmazonDashConvertMAC convert = command(new AmazonDashConvertMAC());
            // sMAC is a private field of the command, so reflection sets it before each execute.
            Field argument = AmazonDashConvertMAC.class.getDeclaredField("sMAC");
            argument.setAccessible(true);
            argument.set(convert, mac);
            convert.execute();
        }
        // %n is the platform line separator that each line of output ends with; both spellings of
        // the MAC must print the same number.
        assertEquals(String.format("13502455624790%n13502455624790%n"), console.toString());
    }
}
