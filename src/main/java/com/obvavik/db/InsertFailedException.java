package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when an object could not be made persistent.
 */
public class InsertFailedException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public InsertFailedException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
