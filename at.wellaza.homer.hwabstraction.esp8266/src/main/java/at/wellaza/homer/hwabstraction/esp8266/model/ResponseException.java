/*
 * Builds an error response that also records an exception's message under "trace". The code and
 * message come either from an existing error or as direct arguments.
 */
package at.wellaza.homer.hwabstraction.esp8266.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseException extends ResponseError {
  @Expose
  @SerializedName("trace")
  private final String trace;

  public ResponseException(final ResponseError responseError, final Exception exception) {
    super(responseError.getCode(), responseError.getMessage());
    // Only the exception's message is kept. It may be null, and a null exception throws here.
    this.trace = exception.getMessage();
  }

  public ResponseException(final int code, final String message, final Exception exception) {
    super(code, message);
    this.trace = exception.getMessage();
  }

  public String getTrace() {
    return trace;
  }
}
