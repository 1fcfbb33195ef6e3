package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

/**
 * The member must be allowed to edit the group (a manager of it).
 */
public final class EditGroupCheck implements PermissionCheck {

  private final Group group;

  public EditGroupCheck(Group group) {
    this.group = group;
  }

  @Override
  public boolean check(Database db, Permissions permissions) {
    permissions.grantGroup(this.group.getName());
    return permissions.getEditGroup();
  }

}
