package com.obvavik.base.permission;

import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

/**
 * The member must be an administrator or an OAuth manager to manage the OAuth clients and tokens
 * of others.
 */
public final class ManageOAuthCheck implements PermissionCheck {

  /**
   * @param req the request (the member is the one it was made by)
   */
  public ManageOAuthCheck(HttpServletRequest req) {
    // the member is the one of the permissions, loaded from the request
  }

  @Override
  public boolean check(Database db, Permissions permissions) {
    return permissions.getManageOAuth();
  }

}
