/*
 * Holds the configuration keys this bundle reads, the configuration PID taken from the package
 * name, and the device meta key under which a sensor's reported revision is stored.
 */
package at.wellaza.homer.hwabstraction.esp8266;

public final class Constants {

   private Constants() {
   }

   public static final String CONFIG_PID = Constants.class.getPackage().getName();

   public static final String KEY_PORT = "port";
   public static final String KEY_USER = "user";
   public static final String KEY_PASS = "pass";

   public static final String KEY_DEVICES_AUTO_ADD = "devices.auto.add";

   private static final String META_KEY_PREFIX = "at.wellaza.homer.hwabstraction.esp8266.";
   public static final String META_KEY_REVISION = META_KEY_PREFIX + "revision";

}
