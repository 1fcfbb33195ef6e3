package com.obvavik.db.model;

import java.util.Date;

import org.jspecify.annotations.Nullable;

/**
 * A member (user account).
 */
public class Member extends DBObject {

  private @Nullable Long id;

  private String username;

  private @Nullable String email;

  private @Nullable Date lastLogin;

  protected Member() {
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  public String getUsername() {
    return this.username;
  }

  public @Nullable String getEmail() {
    return this.email;
  }

  public void setLastLogin(Date lastLogin) {
    this.lastLogin = lastLogin;
  }

}
