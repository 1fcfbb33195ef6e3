package com.obvavik.db;

import org.jspecify.annotations.Nullable;

/**
 * Very often this is due to the Setup not being done.
 *
 */
public final class OpenDatabaseException extends DatabaseException {
  private static final long serialVersionUID = 7054018803546391183L;

  /**
   * @param message Message
   */
  public OpenDatabaseException(@Nullable String message){
    // Database.open() uses this form when disabled or when a setting is missing, so no cause is
    // kept.
    super(message);
  }

  /**
   * @param message Message
   * @param cause Cause of this exception
   */
  public OpenDatabaseException(@Nullable String message, @Nullable Exception cause){
    super(message, cause);
  }

}
