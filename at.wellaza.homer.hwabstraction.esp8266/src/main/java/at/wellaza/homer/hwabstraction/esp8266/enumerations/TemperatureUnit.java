/*
 * Gives each temperature unit a numeric value and a one-letter code, and finds a unit from either
 * one. Both lookups scan all constants and return null when nothing matches.
 */
package at.wellaza.homer.hwabstraction.esp8266.enumerations;

public enum TemperatureUnit {
  CELSIUS(0, "C"),
  FAHRENHEIT(1, "F");

  private Integer value;
  private String code;

  TemperatureUnit(Integer value, String code) {
    this.value = value;
    this.code = code;
  }

  public Integer getValue() {
    return this.value;
  }

  public String getCode() {
    return this.code;
  }

  public static TemperatureUnit getTemperatureUnit(Integer value) {
    for (TemperatureUnit temperatureUnit : TemperatureUnit.values()) {
      // Integer equals is used here, so a null value matches no constant and yields null.
      if (temperatureUnit.getValue().equals(value)) {
        return temperatureUnit;
      }
    }

    return null;
  }

  public static TemperatureUnit getTemperatureUnit(String code) {
    for (TemperatureUnit temperatureUnit : TemperatureUnit.values()) {
      // The match ignores case, so "c" finds CELSIUS, and a null code finds nothing.
      if (temperatureUnit.getCode().equalsIgnoreCase(code)) {
        return temperatureUnit;
      }
    }

    return null;
  }

  @Override
  public String toString() {
    return name();
  }
}
