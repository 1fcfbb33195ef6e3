/*
 * Builds the parameters of an authorization redirect. The constructor copies state only when
 * present, and the fluent setters store the code, access token and expiry in the inherited
 * parameter map. location records the redirect target.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;

import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * A simple builder class for building authorization responses.
 *
 * <p>This class also handles the conditional copying of the state parameter.
 */
public final class AuthorizationResponse extends OAuthResponse {

  public AuthorizationResponse(int status, @Nullable String state) {
    super(status);
    if (state != null) {
      setState(state);
    }
  }

  AuthorizationResponse setState(String state) {
    parameters.put(OAuthParameter.state, state);
    return this;
  }

  public AuthorizationResponse setCode(String code) {
    parameters.put(OAuthParameter.code, code);
    return this;
  }

  public AuthorizationResponse setAccessToken(String token) {
    parameters.put(OAuthParameter.access_token, token);
    return this;
  }

  /**
   * Converts to whole seconds with truncation, so 2 minutes gives "120" and 1500 milliseconds
   * gives "1".
   */
  public AuthorizationResponse setExpiresIn(long duration, TimeUnit unit) {
    String expiresIn = Long.toString(TimeUnit.SECONDS.convert(duration, unit));
    parameters.put(OAuthParameter.expires_in, expiresIn);
    return this;
  }

  @Override
  public AuthorizationResponse location(String location) {
    this.location = location;
    return this;
  }

}
