package com.obvavik.base.oauth.core;

/**
 * The response types of the authorization endpoint, named as they are on the wire.
 */
public enum ResponseType {

  /** Authorization code grant. */
  code,

  /** Implicit grant. */
  token

}
