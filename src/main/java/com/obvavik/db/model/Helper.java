package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

/**
 * Helper methods for the persistent objects.
 */
public final class Helper {

  private Helper() {
  }

  /**
   * @param value a value to store
   * @return the value, or <code>null</code> if it is <code>null</code> or empty.
   */
  public static @Nullable String ensureNotEmpty(@Nullable String value) {
    return value == null || value.isEmpty() ? null : value;
  }

}
