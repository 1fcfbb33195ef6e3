package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.DatabaseException;

import java.util.List;

/**
 * A generator guarded by several permission checks, all of which must pass.
 */
public interface MultipleCheck {

  /**
   * @param req the generator request
   *
   * @return the checks the request must all pass before the generator runs.
   *
   * @throws DatabaseException if the objects of the checks could not be loaded
   */
  List<PermissionCheck> getPermissionChecks(GeneratorRequest req) throws DatabaseException;

}
