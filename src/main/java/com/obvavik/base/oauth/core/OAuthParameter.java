package com.obvavik.base.oauth.core;

/**
 * The OAuth 2.0 parameters used in requests and responses, named as they are on the wire.
 */
public enum OAuthParameter {

  response_type,
  client_id,
  client_secret,
  redirect_uri,
  state,
  scope,
  code,
  code_challenge,
  code_challenge_method,
  code_verifier,
  access_token,
  token_type,
  expires_in,
  refresh_token,
  id_token,
  grant_type,
  username,
  password,
  error,
  error_description

}
