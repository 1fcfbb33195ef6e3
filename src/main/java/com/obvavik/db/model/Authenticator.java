package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

/**
 * An authenticator (a passkey or another second factor) of a member.
 */
public class Authenticator extends DBObject {

  private @Nullable Long id;

  private @Nullable Member member;

  private @Nullable String type;

  private boolean verified;

  private @Nullable String publicId;

  private byte @Nullable [] credentialId;

  protected Authenticator() {
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

}
