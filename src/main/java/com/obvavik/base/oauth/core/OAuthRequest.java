package com.obvavik.base.oauth.core;

import com.obvavik.common.oauth.HTTP;
import com.obvavik.db.oauth.Scope;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * An OAuth request: the OAuth parameters of an HTTP request and the client credentials it carries,
 * as parameters or with HTTP Basic authentication.
 */
public abstract class OAuthRequest {

  private final HttpServletRequest req;

  /**
   * @param req The HTTP request
   */
  protected OAuthRequest(HttpServletRequest req) {
    this.req = req;
  }

  /**
   * Parameters sent without a value are treated as omitted (RFC 6749, 3.1).
   *
   * @param parameter The OAuth parameter
   * @return its value or <code>null</code> if missing or empty
   */
  public @Nullable String getParameter(OAuthParameter parameter) {
    String value = this.req.getParameter(parameter.name());
    return value == null || value.isEmpty() ? null : value;
  }

  /**
   * @return The <code>client_id</code> parameter, or else the user name of the HTTP Basic credentials
   */
  public @Nullable String getClientId() {
    String id = getParameter(OAuthParameter.client_id);
    if (id != null) return id;
    HTTP.BasicCredentials credentials = basicCredentials();
    return credentials != null ? credentials.username() : null;
  }

  /**
   * @return The <code>client_secret</code> parameter, or else the password of the HTTP Basic credentials
   */
  public @Nullable String getClientSecret() {
    String secret = getParameter(OAuthParameter.client_secret);
    if (secret != null) return secret;
    HTTP.BasicCredentials credentials = basicCredentials();
    return credentials != null ? credentials.password() : null;
  }

  public @Nullable String getRedirectURI() {
    return getParameter(OAuthParameter.redirect_uri);
  }

  /**
   * @return the scopes of the <code>scope</code> parameter (empty if none)
   */
  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(getParameter(OAuthParameter.scope));
  }

  /**
   * @return the HTTP method of the request
   */
  String getMethod() {
    return this.req.getMethod();
  }

  /**
   * @return <code>true</code> if the request carries both a client identifier and a client secret
   */
  boolean hasClientCredentials() {
    return getClientId() != null && getClientSecret() != null;
  }

  private HTTP.@Nullable BasicCredentials basicCredentials() {
    try {
      return HTTP.getBasicCredentials(this.req.getHeader("Authorization"));
    } catch (IllegalArgumentException ex) {
      // Not valid base 64: no credentials
      return null;
    }
  }

}
