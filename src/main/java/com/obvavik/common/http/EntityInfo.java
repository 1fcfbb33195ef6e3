package com.obvavik.common.http;

import org.jspecify.annotations.Nullable;

/**
 * A basic way to store information about the HTTP entity.
 */
public interface EntityInfo {

  /**
   * @return The timestamp this entity was last modified.
   */
  long lastModified();

  /**
   * @return The MIME media type.
   */
  String mediaType();

  /**
   * @return The ETag for this entity, null if not
   * set.
   */
  @Nullable String eTag();

}
