package com.obvavik.base.oauth.core;

/**
 * An OAuth error response (RFC 6749, 4.1.2.1 and 5.2).
 */
public final class OAuthErrorResponse extends OAuthResponse {

  /**
   * @param status The HTTP status
   */
  public OAuthErrorResponse(int status) {
    super(status);
  }

  /**
   * Copies the error, its description and its state.
   *
   * @param ex The OAuth error
   * @return this response
   */
  public OAuthResponse error(OAuthException ex) {
    this.parameters.put(OAuthParameter.error, ex.getError().name());
    String description = ex.getDescription();
    if (description != null) this.parameters.put(OAuthParameter.error_description, description);
    String state = ex.getState();
    if (state != null) this.parameters.put(OAuthParameter.state, state);
    return this;
  }

}
