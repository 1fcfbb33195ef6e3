package com.obvavik.base.oauth.jwt;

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
      quote(c.getKey(), json);
      json.append(':');
      if (c.getValue() instanceof Number || c.getValue() instanceof Boolean) json.append(c.getValue());
      else quote(c.getValue().toString(), json);
    }
    return json.append('}').toString();
  }

  private static void quote(String value, StringBuilder json) {
    json.append('"');
    for (char c : value.toCharArray()) {
      if (c == '"' || c == '\\') json.append('\\').append(c);
      else if (c < 0x20) json.append(String.format("\\u%04x", (int) c));
      else json.append(c);
    }
    json.append('"');
  }

}
