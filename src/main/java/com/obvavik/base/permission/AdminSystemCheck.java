package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * The member must be an administrator of the server.
 */
public final class AdminSystemCheck implements PermissionCheck {

  /**
   * Whether the member must be signed in to this program itself (not through an OAuth token).
   */
  private final boolean internal;

  public AdminSystemCheck() {
    this(false);
  }

  /**
   * @param internal whether the member must be signed in to this program itself, as for the
   *                 administration pages
   */
  public AdminSystemCheck(boolean internal) {
    this.internal = internal;
  }

  @Override
  public boolean check(Database db, Permissions permissions) {
    return permissions.getAdminSystem() && (!this.internal || permissions.isInternal());
  }

}
