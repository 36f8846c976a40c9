/*
 * Lets Gson write a temperature unit as its one-letter code, "C" or "F". It reads a code back
 * case-insensitively through TemperatureUnit.
 */
package at.wellaza.homer.hwabstraction.esp8266.util;

import at.wellaza.homer.hwabstraction.esp8266.enumerations.TemperatureUnit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class GsonTypeAdapterTemperatureUnit
    implements JsonSerializer<TemperatureUnit>, JsonDeserializer<TemperatureUnit> {

  @Override
  public JsonElement serialize(
      TemperatureUnit src, Type typeOfSrc, JsonSerializationContext context) {

    if (src != null) {
      return new JsonPrimitive(src.getCode());
    } else {
      // A null unit is written as an empty string, and deserialize reads that back as null.
      return new JsonPrimitive("");
    }
  }

  @Override
  public TemperatureUnit deserialize(
      JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {

    if (json.isJsonPrimitive()) {
      String value = json.getAsString();
      if (value != null && !value.isEmpty()) {
        // An unknown code such as "K" yields null, not an error.
        return TemperatureUnit.getTemperatureUnit(value);
      }
    }

    // Numbers also pass the primitive check, but "0" and "1" match no code. The numeric enum
    // values therefore come out as null here.
    return null;
  }
}
