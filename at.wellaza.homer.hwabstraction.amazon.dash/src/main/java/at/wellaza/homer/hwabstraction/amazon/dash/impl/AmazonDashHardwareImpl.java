package at.wellaza.homer.hwabstraction.amazon.dash.impl;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.enumerations.BatteryStatus;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceProtocol;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.enumerations.MetaKey;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.event.util.EventUtil;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.wellaza.homer.hwabstraction.amazon.dash.AmazonDashHardware;
import at.wellaza.homer.hwabstraction.amazon.dash.Constants;
import at.wellaza.homer.hwabstraction.amazon.dash.util.PcapUtil;
import at.wellaza.homer.hwabstraction.amazon.dash.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.pcap4j.core.BpfProgram;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PacketListener;
import org.pcap4j.core.PcapAddress;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;
import org.pcap4j.packet.ArpPacket;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.namednumber.ArpOperation;
import org.pcap4j.util.MacAddress;

/**
 * Captures broadcast ARP requests, records each sender MAC, and posts a device message to the
 * HOMER core when a sender's hardware ID matches a cached device.
 */
public class AmazonDashHardwareImpl
implements AmazonDashHardware, ManagedService, EventHandler, PacketListener {

    private static final Logger log = Logger.getLogger(AmazonDashHardwareImpl.class);

    // ------------------------------------------------------------------------

    private PcapNetworkInterface capturingNif = null;
    private PcapHandle capturingHandle = null;
    private Thread capturingThread = null;

    private DataAccess dataAccess;
    private EventAdmin eventAdmin;
    private ServiceRegistration<?> serviceRegistration;

    /**
     * Keyed by the hardware ID meta value; a second device with the same ID replaces the first.
     */
    private final Map<Long, DBDevice> deviceCache = new HashMap<Long, DBDevice>();
    /**
     * Filled by the capture thread; getDetectedMacAddresses hands out a copy.
     */
    private final List<MacAddress> macAddressCache = Collections.synchronizedList(new ArrayList<MacAddress>());

    // ------------------------------------------------------------------------

    public AmazonDashHardwareImpl() {
        // empty
    }

    /**
     * Executed as soon as the component was successfully activated.
     */
    public void init() {
        log.debug(AmazonDashHardwareImpl.class.getSimpleName() + " init");

        // check if lib pcap is available
        if (!PcapUtil.isPCapPresent()) {
            log.warn("*********************************************************");
            log.warn("*                       WARNING                         *");
            log.warn("*********************************************************");
            log.warn("*  The necessary native libraries/drivers for using     *");
            log.warn("*  pcap4j are not installed! Please install either      *");
            log.warn("*  libpcap or WinPcap before using this functionality.  *");
            log.warn("*                                                       *");
            log.warn("*  More information on this can be found at:            *");
            log.warn("*  https://github.com/kaitoy/pcap4j                     *");
            log.warn("*********************************************************");
            // The bundle is stopped on a separate thread, and init goes on to register the service
            // anyway.
            stopSafe();
        }

        // register service with HOMER core
        registerService();

        // load devices from database
        log.debug("Loading device cache");
        // Leaves the cache empty if DataAccess has not been set yet.
        updateDeviceCache();
    }

    /**
     * Executed as soon as the component will be deactivated.
     */
    public void destroy() {
        log.debug(AmazonDashHardwareImpl.class.getSimpleName() + " destroy");

        // stop capturing thread
        stopCapturing();

        // unregister service from HOMER core
        unregisterService();
    }

    // ------------------------------------------------------------------------

    /**
     * Set by the {@link DataAccess} implementation using OSGi.
     */
    public final void setDataAccess(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }

    /**
     * Set by the {@link EventAdmin} implementation using OSGi.
     */
    public final void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    // ------------------------------------------------------------------------
    // event listener
    // ------------------------------------------------------------------------

    @Override
    public void handleEvent(Event event) {
        log.debug("Received " + event);
        try {
            // Only configuration changes reload the device cache; other events under the
            // subscribed topic are only logged.
            if (EventUtil.isEventOfType(event, EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE)) {
                log.debug("Reloading device cache");
                updateDeviceCache();
            }
        } catch (Throwable ex) {
            log.error("Error while processing incoming event", ex);
        }
    }

    // ------------------------------------------------------------------------
    // configuration updater
    // ------------------------------------------------------------------------

    /**
     * Receives callbacks from the ConfigurationAdmin Service.
     */
    @Override
    public synchronized void updated(Dictionary<String, ?> properties) throws ConfigurationException {
        // A null dictionary means there is no configuration yet, and nothing is done.
        if (properties != null) {
            updated(Util.toMap(properties));
        }
    }

    /**
     * Receives callbacks from the ConfigurationAdmin Service.
     * @param properties A map containing the config. Ignored if null.
     */
    public synchronized void updated(Map<String, String> properties) throws ConfigurationException {
        if (properties != null) {
            // stop current capturing thread
            stopCapturing();

            // Without the ip key the interface found earlier is kept and capturing restarts on it.
            if (properties.containsKey(Constants.KEY_IP)) {
                String arpIP = Util.getProperty(properties, Constants.KEY_IP);
                try {
                    capturingNif = PcapUtil.getNetworkInterfaceForIP(arpIP);
                } catch (Throwable ex) {
                    log.error("Error finding appropriate network interface", ex);
                }
            }

            // If the lookup failed, capturing stays stopped until a new configuration arrives.
            if (capturingNif == null) {
                log.error("Error finding appropriate network interface");
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Interface: " + capturingNif.getName() + "(" + capturingNif.getDescription() + ")");
                    for (PcapAddress address : capturingNif.getAddresses()) {
                        if ((address != null) && (address.getAddress() != null) && (address.getNetmask() != null)) {
                            try {
                                // Only used for the CIDR text in the debug log; a bad address or
                                // mask is skipped.
                                SubnetUtils subnet = new SubnetUtils(address.getAddress().getHostAddress(), address.getNetmask().getHostAddress());
                                log.debug("Interface IP: " + address.getAddress().getHostAddress() + ", Mask: " + address.getNetmask().getHostAddress() + " (" + subnet.getInfo().getCidrSignature() + ")");
                            } catch (Throwable ex) {
                                // empty
                            }
                        }
                    }
                }

                // network interface found -> start capturing thread
                startCapturing(capturingNif);
            }
        }
    }

    // ------------------------------------------------------------------------
    // packet capturing functions
    // ------------------------------------------------------------------------

    /**
     * Initialize capturing thread.
     * @param nif The PcapNetworkInterface that should be used for capturing.
     * @return true if successful, otherwise false.
     */
    public boolean startCapturing(PcapNetworkInterface nif) {
        // Returns false without clearing the MAC cache.
        if (nif == null) {
            return false;
        }

        // Clearing here means the device list only shows addresses seen since the last restart.
        macAddressCache.clear(); // reset cache

        // The short read timeout lets the loop return quickly and notice breakLoop.
        int READ_TIMEOUT = 10; // [ms]
        int SNAPLEN = 65536; // [bytes]
        try {
            // Promiscuous mode lets the handle see broadcast frames from every device on the
            // segment.
            capturingHandle = nif.openLive(SNAPLEN, PcapNetworkInterface.PromiscuousMode.PROMISCUOUS, READ_TIMEOUT);

            // capture arp packets
            String filter = "arp and ether dst " + Pcaps.toBpfString(PcapUtil.getMACAddress("FF:FF:FF:FF:FF:FF"));

            log.debug("Use filter: '" + filter + "'");

            // set filter
            capturingHandle.setFilter(filter, BpfProgram.BpfCompileMode.OPTIMIZE);

            // create new thread and catch arp packets
            capturingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blocks this thread and calls gotPacket for each matching packet until
                        // breakLoop or close.
                        capturingHandle.loop(-1, AmazonDashHardwareImpl.this); // -1 --> capturing indefinitely
                    } catch (PcapNativeException ex) {
                        log.error("Error while reading packets", ex);
                    } catch (InterruptedException ex) {
                        // no logging required here
                    } catch (NotOpenException ex) {
                        log.error("Error while reading packets", ex);
                    }
                }
            });
            capturingThread.setName(AmazonDashHardwareImpl.class.getSimpleName() + " Capturing Loop");
            // pcap4j finds its packet factories through the ServiceLoader of this thread's context class loader
            capturingThread.setContextClassLoader(AmazonDashHardwareImpl.class.getClassLoader());
            capturingThread.start();
            return true;
        } catch (NotOpenException ex) {
            log.error("Error starting capturing", ex);
            return false;
        } catch (PcapNativeException ex) {
            log.error("Error starting capturing", ex);
            return false;
        }
    }

    /**
     * Breaks the current capturing loop, closes the handle and interrupts
     * the capturing thread.
     * @return always true
     */
    public boolean stopCapturing() {
        // Break the loop before closing so the loop thread is not left reading from a closed
        // handle.
        if (capturingHandle != null) {
            if (capturingHandle.isOpen()) {
                try {
                    capturingHandle.breakLoop();
                } catch (NotOpenException ex) {
                    // empty
                }
                capturingHandle.close();
            }
        }

        // interrupt current thread
        if (capturingThread != null) {
            if (capturingThread.isAlive()) {
                capturingThread.interrupt();
            }
        }
        // The handle reference is kept, but a closed handle is skipped next time because of the
        // isOpen check.
        capturingThread = null;

        return true;
    }

    // ------------------------------------------------------------------------

    @Override
    public void gotPacket(Packet packet) {
        // Runs on the capture thread; the caches have their own locks, not the one held by updated.
        if (packet.contains(ArpPacket.class)) {
            // get arp layer
            ArpPacket arp = packet.get(ArpPacket.class);

            // check if it is an "arp request"
            if (arp.getHeader().getOperation().equals(ArpOperation.REQUEST)) {

                // get source mac address
                MacAddress srcMacAddress = arp.getHeader().getSrcHardwareAddr();
                if (srcMacAddress == null) {
                    return;
                }

                // add to cache (same MAC might appear multiple times)
                if (!macAddressCache.contains(srcMacAddress)) {
                    macAddressCache.add(srcMacAddress);
                }

                // log amazon mac addresses for debugging
                if (PcapUtil.isAmazonMacAddress(srcMacAddress)) {
                    log.debug("ARP Packet from: " + arp.getHeader().getSrcProtocolAddr() + "(" + srcMacAddress + ") -> " + arp.getHeader().getDstProtocolAddr() + "(" + arp.getHeader().getDstHardwareAddr() + ")");
                }

                // get hardware id as long
                Long hardwareId = Util.getLongFromMAC(srcMacAddress);

                // check whether sending device is in known devices
                synchronized (deviceCache) {
                    if (deviceCache.containsKey(hardwareId)) {
                        // device in cache, send message
                        for (Long deviceHardwareId : deviceCache.keySet()) {
                            if (deviceHardwareId.equals(hardwareId)) {
                                log.debug("Packet from device with id " + hardwareId + " received");
                                sendDeviceMessage(deviceCache.get(deviceHardwareId));
                            }
                        }
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // messaging
    // ------------------------------------------------------------------------

    /**
     * Check the device type of the given device and send a matching device
     * message to the HOMER core.
     * @param device The device that should trigger a device message.
     */
    private void sendDeviceMessage(DBDevice device) {
        if (device == null) {
            log.debug("Device not in cache!");
            return;
        }

        // A device type not listed below leaves this null, and no message is sent.
        DeviceMessageType messageType = null;

        // switch device message type depending on device type
        if (device.isType(DeviceType.MDC_AI_TYPE_SENSOR_CONTACTCLOSURE)) {
            messageType = DeviceMessageType.MDC_AI_FLAG_SENSOR_CONTACTCLOSURE_CLOSED;
        } else if (device.isType(DeviceType.MDC_AI_TYPE_SENSOR_SWITCH)) {
            messageType = DeviceMessageType.MDC_AI_FLAG_SENSOR_SWITCH_ON;
        } else if (device.isType(DeviceType.MDC_AI_TYPE_SENSOR_USAGE)) {
            messageType = DeviceMessageType.MDC_AI_FLAG_SENSOR_USAGE_STARTED;
        } else if (device.isType(DeviceType.MDC_AI_TYPE_SENSOR_BUTTON)) {
            messageType = DeviceMessageType.MDC_AI_FLAG_SENSOR_BUTTON_PRESSED;
        } else if (device.isType(DeviceType.MDC_AI_TYPE_SENSOR_TOGGLE_BUTTON)) {
            // A toggle button sends the same pressed message as a plain button.
            messageType = DeviceMessageType.MDC_AI_FLAG_SENSOR_BUTTON_PRESSED;
        } else {
            log.debug("DeviceType not supported for device '" + device.getId() + "'!");
        }

        // only send device message if message type was determined
        if (messageType != null) {
            log.debug("Send message for device '" + device.getId() + "'");

            // create and send device message
            DBMessage message = new DBMessage(device.getId(), DateTime.now(), messageType, BatteryStatus.NO_CONDITION_DETECTED);
            // postEvent delivers asynchronously; the message carries the receive time and no
            // battery condition.
            eventAdmin.postEvent(EventBuilder.createDeviceMessageEvent(message));
        }
    }

    // ------------------------------------------------------------------------
    // utility
    // ------------------------------------------------------------------------

    /**
     * Update the device cache using the database.
     */
    private void updateDeviceCache() {
        // Held while clearing and refilling, so the capture thread never sees a half-filled cache.
        synchronized (deviceCache) {
            // The cache is cleared before the null check, so a missing DataAccess leaves it empty.
            deviceCache.clear();

            // check whether dataAccess is available
            if (dataAccess == null) {
                return;
            }

            // read devices from database
            List<DBDevice> dbDevices = dataAccess.getDevicesByDeviceProtocolAndDeviceCategoryType(DeviceProtocol.UNSPECIFIED, DeviceCategoryType.MDC_AI_TYPE_SENSOR);
            for (DBDevice device : dbDevices) {
                if (!device.hasMetaValue(MetaKey.DEVICE_HARDWAREID)) {
                    continue;
                }

                // add to cache
                deviceCache.put(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID), device);
            }

            log.debug("Devices in cache: " + deviceCache.size());
        }
    }

    // ------------------------------------------------------------------------
    // service (registration & unregistration)
    // ------------------------------------------------------------------------

    private void registerService() {
        // Outside an OSGi framework the bundle is null and the service is not registered.
        Bundle bundle = FrameworkUtil.getBundle(getClass());
        if (bundle == null) {
            return;
        }

        BundleContext bundleContext = bundle.getBundleContext();
        if (bundleContext == null) {
            return;
        }

        log.debug("registerService");

        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        // The PID links ConfigurationAdmin callbacks to updated, and the topic wildcard routes
        // HOMER events to handleEvent.
        properties.put(org.osgi.framework.Constants.SERVICE_PID, Constants.CONFIG_PID);
        properties.put(EventConstants.EVENT_TOPIC, "at/ac/ait/hbs/homer/event/*");
        serviceRegistration = bundleContext.registerService(
                new String[]{AmazonDashHardware.class.getName(), ManagedService.class.getName(), EventHandler.class.getName()},
                this,
                properties);
    }

    private void unregisterService() {
        log.debug("unregisterService");

        // The registration reference is kept after unregistering, so a second call would
        // unregister again.
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
        }
    }

    // ------------------------------------------------------------------------

    private void stopSafe() {
        stopSafe(FrameworkUtil.getBundle(getClass()));
    }

    /**
     * bundle.stop is run on a new thread because stopping a bundle from its own activation
     * callback can block; a BundleException is ignored.
     */
    private void stopSafe(final Bundle bundle) {
        if (bundle == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    bundle.stop();
                } catch (BundleException be) {
                    // empty
                }

            }
        }.start();
    }

    // ------------------------------------------------------------------------
    // interface
    // ------------------------------------------------------------------------

    @Override
    public List<MacAddress> getDetectedMacAddresses() {
        // A copy, so callers may sort it and the capture thread may go on adding to the cache.
        return new ArrayList<MacAddress>(macAddressCache);
    }

    @Override
    public void addDeviceToCache(DBDevice device) {
        // Devices without a hardware ID are ignored; the entry is lost on the next cache reload
        // unless it is also in the database.
        if ((device != null) && device.hasMetaValue(MetaKey.DEVICE_HARDWAREID)) {
            synchronized (deviceCache) {
                deviceCache.put(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID), device);
            }
        }
    }

}
