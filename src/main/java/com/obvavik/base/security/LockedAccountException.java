package com.obvavik.base.security;

/**
 * Thrown when a member tries to sign in while the account is locked after too many failed
 * attempts.
 */
public final class LockedAccountException extends Exception {

  private static final long serialVersionUID = 1L;

  public LockedAccountException(String message) {
    super(message);
  }

}
