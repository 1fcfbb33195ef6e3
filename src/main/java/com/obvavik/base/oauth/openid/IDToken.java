package com.obvavik.base.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.common.util.BinaryFormat;

import java.nio.charset.StandardCharsets;

/**
 * An OpenID Connect ID token: a JSON Web Token in JWS compact serialization.
 */
public final class IDToken {

  private final String token;

  private IDToken(String token) {
    this.token = token;
  }

  /**
   * @return the compact serialization: header, claims and signature, base 64 URL encoded
   */
  public String token() {
    return this.token;
  }

  /**
   * Sets the registered claims of an ID token on a claim set, then signs it.
   */
  public static final class Builder {

    private final JWTClaimSet claims;

    /**
     * @param claims The claims about the member
     */
    public Builder(JWTClaimSet claims) {
      this.claims = claims;
    }

    public Builder iss(String issuer) {
      this.claims.set("iss", issuer);
      return this;
    }

    public Builder sub(String subject) {
      this.claims.set("sub", subject);
      return this;
    }

    public Builder aud(String audience) {
      this.claims.set("aud", audience);
      return this;
    }

    /**
     * @param expiry The expiry time in seconds since the epoch
     * @return this builder
     */
    public Builder exp(long expiry) {
      this.claims.set("exp", expiry);
      return this;
    }

    /**
     * @param algorithm The signing algorithm
     * @param key       The signing key
     * @return the signed token
     */
    public IDToken build(JWTAlgorithm algorithm, byte[] key) {
      this.claims.set("iat", System.currentTimeMillis() / 1000L);
      String header = "{\"alg\":\"" + algorithm.name() + "\",\"typ\":\"JWT\"}";
      String content = BinaryFormat.BASE_64_URL.encode(header, StandardCharsets.UTF_8) + '.'
          + BinaryFormat.BASE_64_URL.encode(this.claims.toJSON(), StandardCharsets.UTF_8);
      byte[] signature = algorithm.sign(key, content.getBytes(StandardCharsets.US_ASCII));
      return new IDToken(content + '.' + BinaryFormat.BASE_64_URL.encode(signature));
    }
  }

}
