package com.obvavik.base.oauth.jwt;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The algorithms used to sign a JSON Web Token (RFC 7518, 3.1).
 */
public enum JWTAlgorithm {

  /** HMAC using SHA-256. */
  HS256("HmacSHA256");

  private final String mac;

  JWTAlgorithm(String mac) {
    this.mac = mac;
  }

  /**
   * @param key  The secret key
   * @param data The data to sign
   * @return the signature
   */
  public byte[] sign(byte[] key, byte[] data) {
    try {
      Mac hmac = Mac.getInstance(this.mac);
      hmac.init(new SecretKeySpec(key, this.mac));
      return hmac.doFinal(data);
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("Unable to sign with " + name(), ex);
    }
  }

}
