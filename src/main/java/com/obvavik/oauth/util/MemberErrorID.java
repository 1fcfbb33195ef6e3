package com.obvavik.oauth.util;

import com.obvavik.base.generator.ErrorID;

/**
 * The errors returned by the OAuth generators about the member they act for.
 */
public enum MemberErrorID implements ErrorID {

  /** No member matches the member given. */
  MEMBER_NOT_FOUND(1201);

  private final int id;

  MemberErrorID(int id) {
    this.id = id;
  }

  @Override
  public int id() {
    return this.id;
  }

}
