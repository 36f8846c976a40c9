/*
 * Carries a single immutable integer result code, which Gson writes under the key "code".
 */
package at.wellaza.homer.hwabstraction.esp8266.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseBase {

  @Expose
  @SerializedName("code")
  private final int code;

  public ResponseBase(int code) {
    super();
    this.code = code;
  }

  public int getCode() {
    return code;
  }

}
