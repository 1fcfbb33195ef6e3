package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * A check of what the member making a request may do; see {@link PermissionManager#check}.
 */
public interface PermissionCheck {

  /**
   * @param db          the database
   * @param permissions the member's permissions, loaded; a check about a group grants the rights
   *                    of the member in it
   *
   * @return <code>true</code> if the member may go on.
   *
   * @throws DatabaseException if the objects of the check could not be loaded
   */
  boolean check(Database db, Permissions permissions) throws DatabaseException;

}
