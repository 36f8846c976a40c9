/*
 * Holds one temperature reading as a mutable bean that JsonUtil converts to and from JSON: the
 * device MAC address, the unit, the numeric value and an optional revision. Equality and the hash
 * code both use all four fields, so two readings that differ only in revision are unequal.
 */
package at.wellaza.homer.hwabstraction.esp8266.model;

import at.wellaza.homer.hwabstraction.esp8266.enumerations.TemperatureUnit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.pcap4j.util.MacAddress;

public class Temperature {

  @Expose
  @SerializedName("mac")
  private MacAddress mac;

  @Expose
  @SerializedName("unit")
  private TemperatureUnit unit;

  @Expose
  @SerializedName("value")
  private double value;

  @Expose
  @SerializedName("revision")
  private String revision;

  /**
   * Leaves every field unset, with value 0.0. Gson can use this constructor when it reads JSON.
   */
  public Temperature() {}

  public Temperature(MacAddress mac, TemperatureUnit unit, double value) {
    super();
    this.mac = mac;
    this.unit = unit;
    this.value = value;
  }

  /**
   * Behaves like the three-argument form, then sets the revision.
   */
  public Temperature(MacAddress mac, TemperatureUnit unit, double value, String revision) {
    this(mac, unit, value);
    this.revision = revision;
  }

  public MacAddress getMac() {
    return mac;
  }

  public void setMac(MacAddress mac) {
    this.mac = mac;
  }

  public TemperatureUnit getUnit() {
    return unit;
  }

  public void setUnit(TemperatureUnit unit) {
    this.unit = unit;
  }

  public double getValue() {
    return value;
  }

  public void setValue(double value) {
    this.value = value;
  }

  public String getRevision() {
    return revision;
  }

  public void setRevision(String revision) {
    this.revision = revision;
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal readings always get equal hash
    // codes.
    return new HashCodeBuilder(31, 1)
        .append(this.mac)
        .append(this.unit)
        .append(this.value)
        .append(this.revision)
        .toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Temperature) {
      Temperature other = (Temperature) obj;
      // EqualsBuilder compares doubles by their bit patterns. As a result, NaN equals NaN, and 0.0
      // differs from -0.0.
      EqualsBuilder builder =
          new EqualsBuilder()
              .append(this.mac, other.mac)
              .append(this.unit, other.unit)
              .append(this.value, other.value)
              .append(this.revision, other.revision);

      return builder.isEquals();
    }

    return false;
  }

  @Override
  public String toString() {
    // Builds the text by reflecting over the fields, so fields added later appear without changing
    // this method.
    return ToStringBuilder.reflectionToString(this);
  }
}
