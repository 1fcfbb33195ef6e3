package com.obvavik.base.oauth.jwt;

import com.obvavik.base.serial.JSONOutputPrinter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The claims of a JSON Web Token: names with string, number or boolean values.
 */
public final class JWTClaimSet {

  private final Map<String, Object> claims = new LinkedHashMap<>();

  /**
   * @param name  The name of the claim
   * @param value Its value: a string, a number or a boolean
   * @return this claim set
   */
  public JWTClaimSet set(String name, Object value) {
    this.claims.put(name, value);
    return this;
  }

  /**
   * @return the claims as a JSON object
   */
  public String toJSON() {
    StringBuilder json = new StringBuilder("{");
    for (Map.Entry<String, Object> c : this.claims.entrySet()) {
      if (json.length() > 1) json.append(',');
      json.append(JSONOutputPrinter.quote(c.getKey()));
      json.append(':');
      if (c.getValue() instanceof Number || c.getValue() instanceof Boolean) json.append(c.getValue());
      else json.append(JSONOutputPrinter.quote(c.getValue().toString()));
    }
    return json.append('}').toString();
  }

}
