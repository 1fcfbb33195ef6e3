package com.obvavik.base.oauth.core;

import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

/**
 * An OAuth error to report to the client, with its optional description, and the redirect URI
 * and state when the error is sent back to the client by redirection.
 */
public final class OAuthException extends Exception {

  private static final long serialVersionUID = 1L;

  private final OAuthErrorType error;

  private final @Nullable String description;

  private @Nullable String redirectURI;

  private @Nullable String state;

  private OAuthException(OAuthErrorType error, @Nullable String description) {
    super(description != null ? error + ": " + description : error.toString());
    this.error = error;
    this.description = description;
  }

  /**
   * @param description The description of the error
   * @return an <code>invalid_request</code> error
   */
  public static OAuthException newInvalidRequest(String description) {
    return new OAuthException(OAuthErrorType.invalid_request, description);
  }

  /**
   * @param error The type of error
   * @return an error without description
   */
  public static OAuthException error(OAuthErrorType error) {
    return new OAuthException(error, null);
  }

  /**
   * @param error       The type of error
   * @param description The description of the error
   * @return an error with a description
   */
  public static OAuthException error(OAuthErrorType error, String description) {
    return new OAuthException(error, description);
  }

  /**
   * @param redirectURI The URI to send the error to by redirection
   */
  public void setRedirectURI(String redirectURI) {
    this.redirectURI = redirectURI;
  }

  /**
   * @param state The state sent by the client, returned with the error
   */
  public void setState(@Nullable String state) {
    this.state = state;
  }

  public @Nullable String getRedirectURI() {
    return this.redirectURI;
  }

  public @Nullable String getState() {
    return this.state;
  }

  public OAuthErrorType getError() {
    return this.error;
  }

  public @Nullable String getDescription() {
    return this.description;
  }

  /**
   * @return 500 for a server error, 400 (bad request) otherwise
   */
  public int getResponseStatus() {
    return this.error == OAuthErrorType.server_error ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_BAD_REQUEST;
  }

}
