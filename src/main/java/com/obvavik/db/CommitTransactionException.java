/*
 * Signals a failed commit as a DatabaseException, built with no detail, a message, or a message
 * with a cause.
 */
package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * typical exception that force a rollback
 */
public class CommitTransactionException extends DatabaseException {

  private static final long serialVersionUID = 4267101267757907056L;

  public CommitTransactionException() {
  }
  
  public CommitTransactionException(String m) {
    super(m);
  }
  
  /**
   * Either argument may be null and is passed unchanged to the parent.
   */
  public CommitTransactionException(@Nullable String message, @Nullable Throwable cause) {
    super(message, cause);
  }

}
