package com.obvavik.base.oauth.core;

/**
 * The OAuth 2.0 error codes (RFC 6749, sections 4.1.2.1 and 5.2).
 */
public enum OAuthErrorType {

  invalid_request,
  invalid_client,
  invalid_grant,
  unauthorized_client,
  unsupported_grant_type,
  unsupported_response_type,
  server_error

}
