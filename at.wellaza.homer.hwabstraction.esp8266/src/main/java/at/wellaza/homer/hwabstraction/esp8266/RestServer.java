/*
 * Runs an embedded Spark HTTP service that accepts temperature readings from network sensors,
 * matches each sensor by its MAC-derived hardware id against a cached device list, and posts a
 * device message event for known devices. Configuration arrives through the OSGi ManagedService
 * callback, which stops any running server, reads the auto-add flag, port and credentials,
 * rebuilds the routes and announces the port over mDNS. The sensor cache is loaded in init and
 * reloaded whenever a devices-configuration-change event arrives. The flat id needed to create
 * devices comes only from configuration value changes, so automatic adding stays inert until one
 * is received.
 */
package at.wellaza.homer.hwabstraction.esp8266;

import at.ac.ait.hbs.homer.core.common.DataAccess;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationService;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValue;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValueChangeListener;
import at.ac.ait.hbs.homer.core.common.configuration.ConfigurationValueKey;
import at.ac.ait.hbs.homer.core.common.enumerations.BatteryStatus;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceCategoryType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceMessageType;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceProtocol;
import at.ac.ait.hbs.homer.core.common.enumerations.DeviceType;
import at.ac.ait.hbs.homer.core.common.enumerations.MetaKey;
import at.ac.ait.hbs.homer.core.common.event.EventBuilder;
import at.ac.ait.hbs.homer.core.common.event.EventTopic;
import at.ac.ait.hbs.homer.core.common.event.util.EventUtil;
import at.ac.ait.hbs.homer.core.common.exception.ConfigurationValueTypeMismatchException;
import at.ac.ait.hbs.homer.core.common.model.DBDevice;
import at.ac.ait.hbs.homer.core.common.model.DBMessage;
import at.wellaza.homer.hwabstraction.esp8266.enumerations.TemperatureUnit;
import at.wellaza.homer.hwabstraction.esp8266.model.ResponseBase;
import at.wellaza.homer.hwabstraction.esp8266.model.ResponseCode;
import at.wellaza.homer.hwabstraction.esp8266.model.ResponseError;
import at.wellaza.homer.hwabstraction.esp8266.model.ResponseException;
import at.wellaza.homer.hwabstraction.esp8266.model.ResponseInfo;
import at.wellaza.homer.hwabstraction.esp8266.model.Temperature;
import at.wellaza.homer.hwabstraction.esp8266.util.JsonUtil;
import at.wellaza.homer.hwabstraction.esp8266.util.PcapUtil;
import at.wellaza.homer.hwabstraction.esp8266.util.Util;

import com.qmetric.spark.authentication.AuthenticationDetails;
import com.qmetric.spark.authentication.BasicAuthenticationFilter;

import java.net.InetAddress;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.pcap4j.util.MacAddress;

import spark.Response;
import spark.Service;

public class RestServer
        implements ConfigurationValueChangeListener, ManagedService, EventHandler {

   private static final Logger log = Logger.getLogger(RestServer.class);

   private ConfigurationService configurationService;
   private DataAccess dataAccess;
   private EventAdmin eventAdmin;

   private ServiceRegistration<?> serviceRegistration;

   private Service http;

   private JmDNS jmdns;

   /**
    * Maps hardware id (the MAC as a long) to its stored device; updateDeviceCache fills it and
    * getDevice reads it, both under the map's monitor, because HTTP request threads and event
    * threads reach it separately.
    */
   private final Map<Long, DBDevice> deviceCache = new HashMap<Long, DBDevice>();

   private static String MDNS_TYPE = "_http._tcp.local.";
   private static String MDNS_NAME = "HOMER-ESP8266";

   private static String ROUTE_PREFIX_ROOT = "/";
   private static String ROUTE_PREFIX_TEMPERATURE = ROUTE_PREFIX_ROOT + "temperature";

   private static String CONTENT_TYPE_JSON = "application/json";

   /**
    * Shared response bodies; each handler also copies the code into the HTTP status, so body and
    * status always agree.
    */
   private static ResponseCode RESPONSE_OK = new ResponseCode(200, "ok");
   private static ResponseError RESPONSE_ERROR_400 = new ResponseError(400, "Bad Request");
   private static ResponseError RESPONSE_ERROR_404 = new ResponseError(404, "Not found");
   private static ResponseError RESPONSE_ERROR_405 = new ResponseError(405, "Method Not Allowed");
   private static ResponseError RESPONSE_ERROR_500 = new ResponseError(500, "Internal server error");

   /**
    * Parsed with Boolean.parseBoolean, so only "true" in any letter case enables it; "yes" or "1"
    * gives false. Reset to false on every update that lacks the key.
    */
   private boolean devicesAutoAdd = false;

   /**
    * Null until a GUI flat id configuration change arrives; while null, addDevice refuses to
    * create devices.
    */
   private Integer guiFlatId;

   /**
    * Registering as ManagedService lets Config Admin call updated(), which is what actually starts
    * the HTTP server; init itself only registers, listens for configuration values and loads the
    * cache.
    */
   public void init() {

      log.debug(RestServer.class.getSimpleName() + " init");

      this.registerService();

      this.configurationService.addListener(this);

      log.debug("Loading device cache");
      this.updateDeviceCache();

   }

   /**
    * Stops HTTP and mDNS first, then detaches from configuration and the service registry,
    * reversing init.
    */
   public void destroy() {

      log.debug(RestServer.class.getSimpleName() + " destroy");

      this.stopServer();

      this.configurationService.removeListener(this);

      this.unregisterService();

   }

   public final void setConfigurationService(ConfigurationService configurationService) {
      this.configurationService = configurationService;
   }

   public final void setDataAccess(DataAccess dataAccess) {
      this.dataAccess = dataAccess;
   }

   public final void setEventAdmin(EventAdmin eventAdmin) {
      this.eventAdmin = eventAdmin;
   }

   /**
    * Only the devices-configuration-change topic triggers work; any failure is logged and
    * swallowed so the event dispatcher never receives an exception.
    */
   @Override
   public void handleEvent(Event event) {

      try {

         if (EventUtil.isEventOfType(event,
                                     EventTopic.HOMECONTROL_DEVICES_CONFIGURATION_CHANGE_MESSAGE)) {

            log.debug("Reloading device cache");

            this.updateDeviceCache();

         }

      } catch (Throwable ex) {
         log.error("Error while processing incoming event", ex);
      }

   }

   @Override
   public final void handleValueChange(String key, ConfigurationValue valueOld,
                                       ConfigurationValue valueNew) {

      // A removed value arrives as null and leaves the stored flat id unchanged.
      if (valueNew == null) {
         return;
      }

      if (key.equals(ConfigurationValueKey.GUI_CONF_FLAT_ID.getKey())) {

         try {
            this.guiFlatId = valueNew.getIntegerValue();
         } catch (ConfigurationValueTypeMismatchException ex) {
            // keep the previous flat id
         }

      }

   }

   /**
    * Config Admin passes null when no configuration exists; then nothing runs, so no server is
    * started.
    */
   @Override
   public synchronized void updated(final Dictionary<String, ?> properties)
           throws ConfigurationException {

      if (properties != null) {
         this.updated(Util.toMap(properties));
      }

   }

   /**
    * Every non-null update restarts the server, even when port and credentials are unchanged.
    */
   public synchronized void updated(final Map<String, String> properties)
           throws ConfigurationException {

      if (properties == null) {
         return;
      }

      // Stopping first releases the previous port before the new instance binds.
      this.stopServer();

      if (properties.containsKey(Constants.KEY_DEVICES_AUTO_ADD)) {
         try {
            this.devicesAutoAdd = Boolean.parseBoolean(Util.getProperty(properties,
                                                                        Constants.KEY_DEVICES_AUTO_ADD));
         } catch (Throwable ex) {
            this.devicesAutoAdd = false;
         }
      } else {
         this.devicesAutoAdd = false;
      }

      this.startServer(properties);

   }

   private void startServer(Map<String, String> properties) {

      try {

         log.debug("Start server instance");

         this.http = Service.ignite();

         // Without the port key Spark keeps its default port; a non-numeric value is only logged
         // and the default is kept as well.
         if (properties.containsKey(Constants.KEY_PORT)) {
            try {
               int port = Integer.parseInt(Util.getProperty(properties, Constants.KEY_PORT));
               this.http.port(port);
            } catch (Throwable ex) {
               log.error("Unable to set port", ex);
            }
         }

         String user = Util.getProperty(properties, Constants.KEY_USER);
         String pass = Util.getProperty(properties, Constants.KEY_PASS);

         // Authentication is enabled only for a non-empty user; a missing password becomes the
         // empty string, so user "a" without pass checks against a and "".
         AuthenticationDetails authenticationDetails = null;
         if ((user!= null) && !user.isEmpty()) {
            if (pass != null) {
               authenticationDetails = new AuthenticationDetails(user, pass);
            } else {
               authenticationDetails = new AuthenticationDetails(user, "");
            }
         }

         this.http.notFound((request, response) -> {
            response.type(CONTENT_TYPE_JSON);
            response.status(RESPONSE_ERROR_404.getCode());
            return JsonUtil.toJson(RESPONSE_ERROR_404);
         });

         this.http.internalServerError((request, response) -> {
            response.type(CONTENT_TYPE_JSON);
            response.status(RESPONSE_ERROR_500.getCode());
            return JsonUtil.toJson(RESPONSE_ERROR_500);
         });

         // Any exception thrown by a route is answered as a 500 JSON body that wraps the
         // exception.
         this.http.exception(Exception.class, (exception, request, response) -> {
            response.type(CONTENT_TYPE_JSON);
            response.status(RESPONSE_ERROR_500.getCode());
            response.body(JsonUtil.toJson(new ResponseException(RESPONSE_ERROR_500, exception)));
         });

         this.http.get("/", (request, response) -> {
            response.type(CONTENT_TYPE_JSON);
            response.status(200);
            return new ResponseInfo();
         }, JsonUtil::toJson);

         // Returns a fixed sample reading with a constant MAC, value 26.3 and revision "123"; it
         // lies outside the /temperature path, so the authentication filter below never covers it.
         this.http.get("/demo" + ROUTE_PREFIX_TEMPERATURE + "/", (request, response) -> {
            response.type(CONTENT_TYPE_JSON);
            return new Temperature(PcapUtil.getMACAddress("12:34:56:78:90:AB"),
                                   TemperatureUnit.CELSIUS, 26.3, "123");
         }, JsonUtil::toJson);

         // A GET below /temperature answers 405, because readings are accepted only by POST.
         this.http.get(ROUTE_PREFIX_TEMPERATURE + "/*", (request, response) -> {
            response.type(CONTENT_TYPE_JSON);
            response.status(RESPONSE_ERROR_405.getCode());
            return RESPONSE_ERROR_405;
         }, JsonUtil::toJson);

         // Accepts the reading as a JSON Temperature body and hands it to the object-based
         // handler.
         this.http.post(ROUTE_PREFIX_TEMPERATURE + "/", (request, response) -> {
            response.type(CONTENT_TYPE_JSON);
            return this.handleTemperatureInput((Temperature) JsonUtil.fromJson(request.body(), Temperature.class),
                                               response);
         }, JsonUtil::toJson);

         // Path form of the same input, e.g. POST /temperature/12:34:56:78:90:AB/<unit>/21.5/; the
         // three strings are converted by the string-based handler.
         this.http.post(ROUTE_PREFIX_TEMPERATURE + "/:mac/:unit/:value/", (request, response) -> {
            response.type(CONTENT_TYPE_JSON);
            return this.handleTemperatureInput(request.params(":mac"), request.params(":unit"),
                                               request.params(":value"), response);
         }, JsonUtil::toJson);

         if (authenticationDetails != null) {
            this.http.before(
                    ROUTE_PREFIX_TEMPERATURE + "/*",
                    new BasicAuthenticationFilter(ROUTE_PREFIX_TEMPERATURE + "/*",
                                                  authenticationDetails));
         }

         // Blocks until Spark has bound the port, so port() below reports the port really in use
         // and mDNS announces it.
         this.http.awaitInitialization();

         log.info("Port set to: " + this.http.port());

         if (authenticationDetails != null) {
            log.info("Authentication enabled");
         } else {
            log.info("Authentication disabled");
         }

         this.registerServerAnnouncement(this.http.port());

      } catch (Throwable ex) {
         log.error("Error stopping server", ex);
      }

   }

   private void registerServerAnnouncement(int port) {

      try {

         // TXT properties carrying the bundle version and the root and temperature paths.
         Map<String, String> props = new HashMap<String, String>();
         props.put("version", Util.getVersion());
         props.put("path", ROUTE_PREFIX_ROOT);
         props.put("path_temperature", ROUTE_PREFIX_TEMPERATURE);

         this.jmdns = JmDNS.create(InetAddress.getLocalHost());
         // Arguments after the port are weight 0, priority 0 and persistent true, followed by the
         // TXT properties.
         ServiceInfo serviceInfo = ServiceInfo.create(MDNS_TYPE, MDNS_NAME, port, 0, 0, true,
                                                      props);

         this.jmdns.registerService(serviceInfo);

      } catch (Throwable ex) {
         log.error("Error registering server announcement", ex);
      }

   }

   /**
    * Does nothing when no announcement exists; jmdns is cleared even when closing fails, so a
    * later call does not try again.
    */
   private void unregisterServerAnnouncement() {

      if (this.jmdns == null) {
         return;
      }

      try {

         this.jmdns.unregisterAllServices();
         this.jmdns.close();

      } catch (Throwable ex) {
         log.error("Error unregistering server announcement", ex);
      }

      this.jmdns = null;

   }

   /**
    * Only a non-numeric value is rejected with 400 here; a MAC or unit that converts to null is
    * rejected by the overload below. The parsed value goes through Util.round with 2 before use.
    */
   private ResponseBase handleTemperatureInput(String mac, String unit, String value,
                                               Response response) {

      Temperature temperature = new Temperature();
      temperature.setMac(PcapUtil.getMACAddress(mac));
      temperature.setUnit(TemperatureUnit.getTemperatureUnit(unit));
      try {
         temperature.setValue(Util.round(Double.parseDouble(value), 2));
      } catch (NumberFormatException ex) {
         response.status(RESPONSE_ERROR_400.getCode());
         return RESPONSE_ERROR_400;
      }

      return this.handleTemperatureInput(temperature, response);

   }

   /**
    * Answers 200 for every reading with MAC and unit, whether the device is known, auto-added,
    * failed to add or ignored, so the sender cannot tell these cases apart.
    */
   private ResponseBase handleTemperatureInput(Temperature temperature, Response response) {

      if ((temperature.getMac() == null) || (temperature.getUnit() == null)) {
         response.status(RESPONSE_ERROR_400.getCode());
         return RESPONSE_ERROR_400;
      }

      log.debug("Got temperature value: " + temperature.toString());

      // Accepts either indoor or outdoor temperature sensor types; a cached device of another type
      // counts as unknown.
      DBDevice device = this.getDevice(temperature.getMac(),
                                       DeviceType.MDC_AI_TYPE_SENSOR_TEMP,
                                       DeviceType.MDC_AI_TYPE_SENSOR_TEMP_OUTSIDE);
      if (device != null) {

         log.debug("Send message for device '" + device.getId() + "'");

         DBMessage message = new DBMessage(device.getId(),
                                           DateTime.now(),
                                           DeviceMessageType.MDC_AI_FLAG_SENSOR_TEMPERATURE_READING,
                                           BatteryStatus.NO_CONDITION_DETECTED);
         // The reading travels as data1 of the message; the event is posted asynchronously.
         message.setData1(temperature.getValue());
         this.eventAdmin.postEvent(EventBuilder.createDeviceMessageEvent(message));

         // Uses the cached instance, so a changed revision is stored in the cache and the database
         // together.
         this.updateRevision(device, temperature.getRevision());

      } else if (this.devicesAutoAdd) {
         // The reading that triggered the add is not posted; later readings find the device once
         // the cache is reloaded.
         this.addDevice(temperature.getMac(), DeviceType.MDC_AI_TYPE_SENSOR_TEMP);
      } else {
         log.debug("Device not in cache! MAC: " + temperature.getMac() + " ("
                   + Util.getLongFromMAC(temperature.getMac()) + ")");
      }

      response.status(RESPONSE_OK.getCode());

      return RESPONSE_OK;

   }

   /**
    * Returns false without saving when no flat id is known or saveDevice returns null; on success
    * posts the configuration-change event that handleEvent reacts to by reloading the cache.
    */
   private boolean addDevice(MacAddress macAddress, DeviceType deviceType) {

      if (this.guiFlatId == null) {
         log.error("Unable to add device: Flat ID not set!");
         return false;
      }

      DBDevice device = new DBDevice(deviceType);
      device.setProtocol(DeviceProtocol.UNSPECIFIED);
      device.setFlatId(this.guiFlatId);
      // The hardware id is the same MAC-to-long value that updateDeviceCache keys the cache by, so
      // the new device will be matched.
      device.setMetaValue(MetaKey.DEVICE_HARDWAREID, Util.getLongFromMAC(macAddress));
      device.setMetaValue(MetaKey.DEVICE_COMMENTS,
                          "Automatically added by " + this.getClass().getPackage().getName());

      Integer deviceId = this.dataAccess.saveDevice(device);
      if (deviceId != null) {
         log.debug("Device added! MAC: " + macAddress + " ("
                   + Util.getLongFromMAC(macAddress) + "); Type: "
                   + deviceType.name());
         this.eventAdmin.postEvent(EventBuilder.createDevicesConfigurationChangeMessageEvent());
         return true;
      } else {
         log.error("Unable to add device! MAC: " + macAddress + " ("
                   + Util.getLongFromMAC(macAddress) + "); Type: "
                   + deviceType.name());
         return false;
      }

   }

   /**
    * Saves only when the revision is absent or differs: stored "1" with reported "2" saves,
    * reported "1" returns early. A present key whose string value is null is also left untouched.
    */
   private void updateRevision(DBDevice device, String revision) {

      if (revision == null) {
         return;
      }

      String key = Constants.META_KEY_REVISION;

      if (!device.hasMetaValue(key)) {
         device.setMetaValue(key, revision);
      } else {
         String value = device.getStringMetaValue(key);
         if ((value != null) && !value.equals(revision)) {
            device.setMetaValue(key, revision);
         } else {
            return;
         }
      }

      this.dataAccess.saveDevice(device);

   }

   /**
    * Returns the cached device only when it matches one of the given types; an unknown MAC or a
    * type mismatch gives null.
    */
   private DBDevice getDevice(MacAddress macAddress, DeviceType... deviceTypes) {

      Long hardwareId = Util.getLongFromMAC(macAddress);

      synchronized (this.deviceCache) {

         if (this.deviceCache.containsKey(hardwareId)) {

            DBDevice device = this.deviceCache.get(hardwareId);
            for (DeviceType deviceType : deviceTypes) {
               if (device.isType(deviceType)) {
                  return device;
               }
            }

         }

      }

      return null;

   }

   /**
    * The one-second sleep after stop gives Spark time to release the port before a restart; any
    * error, interruption included, is swallowed.
    */
   private void stopServer() {

      this.unregisterServerAnnouncement();

      if (this.http != null) {

         log.debug("Stop previous server instance");

         try {

            this.http.stop();
            // Cleared only when stop succeeds, so a failed stop leaves the old instance
            // referenced.
            this.http = null;

            Thread.sleep(1000);

         } catch (Throwable ex) {
         }

      }

   }

   private void updateDeviceCache() {

      // held while clearing and refilling, so a reading never meets a half-filled cache
      synchronized (this.deviceCache) {

         this.deviceCache.clear();

         // With no DataAccess the cache stays empty, and every reading is treated as unknown.
         if (this.dataAccess == null) {
            return;
         }

         // Only sensors with unspecified protocol are loaded, which is the protocol addDevice
         // saves new devices with.
         for (DBDevice device : this.dataAccess
                 .getDevicesByDeviceProtocolAndDeviceCategoryType(DeviceProtocol.UNSPECIFIED,
                                                                  DeviceCategoryType.MDC_AI_TYPE_SENSOR)) {

            // Devices without a hardware id cannot be matched to a MAC, so they are skipped.
            if (!device.hasMetaValue(MetaKey.DEVICE_HARDWAREID)) {
               continue;
            }

            // Two devices sharing a hardware id collapse to one entry; the one listed later wins.
            this.deviceCache.put(device.getLongMetaValue(MetaKey.DEVICE_HARDWAREID), device);

         }

         log.debug("Devices in cache: " + this.deviceCache.size());

      }

   }

   /**
    * Registers under the package-name PID as ManagedService and as EventHandler for every HOMER
    * event topic; outside an OSGi framework no bundle or context exists and nothing is registered.
    */
   private void registerService() {

      Bundle bundle = FrameworkUtil.getBundle(this.getClass());
      if (bundle == null) {
         return;
      }

      BundleContext bundleContext = bundle.getBundleContext();
      if (bundleContext == null) {
         return;
      }

      log.debug("registerService");

      Hashtable<String, Object> properties = new Hashtable<>();
      properties.put(org.osgi.framework.Constants.SERVICE_PID, Constants.CONFIG_PID);
      properties.put(EventConstants.EVENT_TOPIC, "at/ac/ait/hbs/homer/event/*");

      this.serviceRegistration = bundleContext.registerService(new String[]{ManagedService.class
         .getName(), EventHandler.class.getName()}, this, properties);

   }

   private void unregisterService() {

      log.debug("unregisterService");

      // Null when registerService returned early, for example outside an OSGi framework.
      if (this.serviceRegistration != null) {
         this.serviceRegistration.unregister();
      }

   }

}
