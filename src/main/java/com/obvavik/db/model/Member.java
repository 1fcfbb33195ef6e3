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

  /**
   * The hash of the password (made by Passwords.hash), if the member has one.
   */
  private @Nullable String password;

  /**
   * The member's flags, one character each (such as administrator).
   */
  private @Nullable String flags;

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

  public @Nullable String getPassword() {
    return this.password;
  }

  public @Nullable String getFlags() {
    return this.flags;
  }

  public void setLastLogin(Date lastLogin) {
    this.lastLogin = lastLogin;
  }

}
