/*
 * Lets Gson write a MAC address as its string form and read it back through PcapUtil, which
 * accepts ':' or '-' separators.
 */
package at.wellaza.homer.hwabstraction.esp8266.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.pcap4j.util.MacAddress;

public final class GsonTypeAdapterMacAddress
    implements JsonSerializer<MacAddress>, JsonDeserializer<MacAddress> {

  @Override
  public JsonElement serialize(MacAddress src, Type typeOfSrc, JsonSerializationContext context) {

    if (src != null) {
      return new JsonPrimitive(src.toString());
    } else {
      // A null address is written as an empty string, and deserialize turns that back into null.
      return new JsonPrimitive("");
    }
  }

  @Override
  public MacAddress deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {

    if (json.isJsonPrimitive()) {
      String macAddress = json.getAsString();
      if (macAddress != null && !macAddress.isEmpty()) {
        // Returns null when neither separator parses, so a malformed address becomes a null field
        // instead of an error.
        return PcapUtil.getMACAddress(macAddress);
      }
    }
    // A JSON object or array also ends here and yields null.
    return null;
  }
}
