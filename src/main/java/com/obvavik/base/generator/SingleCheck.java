package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

/**
 * A generator guarded by one permission check, made from the request.
 */
public interface SingleCheck {

  /**
   * @param req the generator request
   *
   * @return the check the request must pass before the generator runs.
   *
   * @throws DatabaseException if the objects of the check could not be loaded
   */
  PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException;

}
