/*
 * Keeps two shared Gson instances, one compact and one pretty-printing. Both write nulls and use
 * the custom adapters for MAC addresses and temperature units. Writing picks one of them through
 * the pretty flag, and reading always uses the compact one.
 */
package at.wellaza.homer.hwabstraction.esp8266.util;

import at.wellaza.homer.hwabstraction.esp8266.enumerations.TemperatureUnit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.pcap4j.util.MacAddress;

public class JsonUtil {

  private static final GsonBuilder builder = new GsonBuilder();
  private static final Gson gson;
  private static final Gson gsonPretty;

  static {
    // Nulls are written out, so an unset field appears as JSON null instead of being left out.
    builder.serializeNulls();
    builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    builder.registerTypeAdapter(MacAddress.class, new GsonTypeAdapterMacAddress());
    builder.registerTypeAdapter(TemperatureUnit.class, new GsonTypeAdapterTemperatureUnit());
    gson = builder.create();
    // The compact instance is created before pretty printing is switched on. If this line came
    // before the first create, both instances would print pretty.
    builder.setPrettyPrinting();
    gsonPretty = builder.create();
  }

  private JsonUtil() {
    super();
  }

  public static String toJson(Object object) {
    return toJson(object, false);
  }

  public static String toJson(Object object, Boolean pretty) {
    // The Boolean is unboxed, so pretty must not be null.
    return pretty ? gsonPretty.toJson(object) : gson.toJson(object);
  }

  public static String toJson(Object object, Class<?> objectClass) {
    return toJson(object, objectClass, false);
  }

  public static String toJson(Object object, Class<?> objectClass, Boolean pretty) {
    return pretty ? gsonPretty.toJson(object, objectClass) : gson.toJson(object, objectClass);
  }

  /**
   * With Object as the target, Gson builds generic maps, lists, strings and doubles, so the
   * registered adapters play no part.
   */
  public static Object fromJson(String json) {
    return gson.fromJson(json, Object.class);
  }

  public static Object fromJson(String json, Class<?> objectClass) {
    return gson.fromJson(json, objectClass);
  }
}
