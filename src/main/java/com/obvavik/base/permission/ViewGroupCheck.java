package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * The member must be allowed to see the group.
 */
public final class ViewGroupCheck implements PermissionCheck {

  private final Group group;

  public ViewGroupCheck(Group group) {
    this.group = group;
  }

  @Override
  public boolean check(Database db, Permissions permissions) {
    permissions.grantGroup(this.group.getName());
    return permissions.getViewGroup();
  }

}
