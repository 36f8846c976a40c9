/*
 * Adds a text message to the base response code. The message has no getter here, so it is read
 * only through JSON, as "message".
 */
package at.wellaza.homer.hwabstraction.esp8266.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseCode extends ResponseBase {
  @Expose
  @SerializedName("message")
  private final String message;

  public ResponseCode(final int code, final String message) {
    super(code);
    this.message = message;
  }
}
