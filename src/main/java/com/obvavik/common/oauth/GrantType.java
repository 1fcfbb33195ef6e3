/*
 * Maps each OAuth 2 grant type to its parameter string and back, using a linear lookup that
 * rejects null or unknown values.
 */
package com.obvavik.common.oauth;

import java.util.Objects;

/**
 * OAuth 2 standard grant types.
 *
 */
public enum GrantType {

  AUTHORIZATION_CODE("authorization_code"),

  PASSWORD("password"),

  REFRESH_TOKEN("refresh_token"),

  CLIENT_CREDENTIALS("client_credentials");

  private final String value;

  GrantType(String parameter) {
    this.value = parameter;
  }

  public String value() {
    return value;
  }

  /**
   * Matching is case-sensitive, so "Password" throws IllegalArgumentException and only "password"
   * returns PASSWORD.
   */
  public static GrantType fromValue(String value) {
    Objects.requireNonNull(value, "value");
    for (GrantType type : values()) {
      if (type.value.equals(value)) return type;
    }
    throw new IllegalArgumentException("Invalid grant type: " + value);
  }

  @Override
  public String toString() {
    return this.value;
  }

}
