package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;

import java.util.concurrent.TimeUnit;

/**
 * A simple builder class for the responses of the token endpoint (RFC 6749, 5.1).
 */
public final class TokenResponse extends OAuthResponse {

  public TokenResponse(int status) {
    super(status);
  }

  public TokenResponse setAccessToken(String token) {
    parameters.put(OAuthParameter.access_token, token);
    return this;
  }

  public TokenResponse setExpiresIn(long duration, TimeUnit unit) {
    parameters.put(OAuthParameter.expires_in, Long.toString(TimeUnit.SECONDS.convert(duration, unit)));
    return this;
  }

  public TokenResponse setTokenType(String type) {
    parameters.put(OAuthParameter.token_type, type);
    return this;
  }

  public TokenResponse setRefreshToken(String token) {
    parameters.put(OAuthParameter.refresh_token, token);
    return this;
  }

  /**
   * @param token The OpenID Connect ID token
   * @return this response
   */
  public TokenResponse setIDToken(String token) {
    parameters.put(OAuthParameter.id_token, token);
    return this;
  }

}
