/*
 * Refuses every request, whatever member or permissions are loaded.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Nobody may go on.
 */
public final class ForbiddenCheck implements PermissionCheck {

  @Override
  public boolean check(Database db, Permissions permissions) {
    // Still logged as public access.
    return false;
  }

}
