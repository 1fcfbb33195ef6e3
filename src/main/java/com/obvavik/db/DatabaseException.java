package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Base class of the exceptions thrown by the database layer.
 */
public class DatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  public DatabaseException() {
  }

  public DatabaseException(@Nullable String message) {
    super(message);
  }

  public DatabaseException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
