package at.wellaza.homer.hwabstraction.esp8266.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A reply that reports an error code with its message.
 */
public class ResponseError extends ResponseBase {
  /**
   * Serialized under the JSON key "message", next to the code from ResponseBase.
   */
  @Expose
  @SerializedName("message")
  private final String message;

  public ResponseError(final int code, final String message) {
    super(code);
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
