package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * While executing a query the object could not change in a consistent state
 * and export the properties.
 */
public class ObjectStateException extends QueryFailedException {

  private static final long serialVersionUID = 20231020L;

  /**
   * Extends QueryFailedException, so callers catching QueryFailedException from query execution
   * also catch this.
   */
  public ObjectStateException() {
  }

  public ObjectStateException(@Nullable String m) {
    super(m);
  }

  public ObjectStateException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
