package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a collection of objects could not be loaded.
 */
public class GetCollectionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public GetCollectionException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
