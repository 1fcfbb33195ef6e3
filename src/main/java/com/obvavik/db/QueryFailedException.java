/*
 * Signals a failed database query; three constructors allow no detail, a message alone, or a
 * message with its cause, each passed to DatabaseException.
 */
package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a query on the database fails.
 */
public class QueryFailedException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public QueryFailedException() {
  }

  public QueryFailedException(@Nullable String message) {
    super(message);
  }

  public QueryFailedException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
