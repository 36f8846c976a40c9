/*
 * Puts the running bundle's version string into JSON as "version".
 */
package at.wellaza.homer.hwabstraction.esp8266.model;

import at.wellaza.homer.hwabstraction.esp8266.util.Util;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseInfo {

  /**
   * The version is read once, when the class loads. It is empty when no OSGi bundle contains this
   * class.
   */
  private static final String VERSION = Util.getVersion();

  @Expose
  @SerializedName("version")
  private final String version = ResponseInfo.VERSION;
}
