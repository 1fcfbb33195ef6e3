package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when a transaction could not be started.
 */
public class StartTransactionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public StartTransactionException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
