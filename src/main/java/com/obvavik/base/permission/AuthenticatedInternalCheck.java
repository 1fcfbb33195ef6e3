package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * The member must be signed in to this program (through its sign-in, not an OAuth token).
 */
public final class AuthenticatedInternalCheck implements PermissionCheck {

  @Override
  public boolean check(Database db, Permissions permissions) {
    return permissions.getMemberId() != null && permissions.isInternal();
  }

}
