package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.jspecify.annotations.Nullable;

/**
 * The member must be allowed to edit the documents of the group.
 */
public final class EditURICheck implements PermissionCheck {

  private final @Nullable Group group;

  /**
   * @param group the group of the documents; without one, only an administrator may go on
   */
  public EditURICheck(@Nullable Group group) {
    this.group = group;
  }

  @Override
  public boolean check(Database db, Permissions permissions) {
    permissions.grantGroup(this.group != null ? this.group.getName() : null);
    return permissions.getEditURI();
  }

}
