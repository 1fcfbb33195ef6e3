package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * No check: anyone may go on.
 */
public final class NoCheck implements PermissionCheck {

  @Override
  public boolean check(Database db, Permissions permissions) {
    return true;
  }

}
