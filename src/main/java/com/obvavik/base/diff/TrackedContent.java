package com.obvavik.base.diff;

import org.jspecify.annotations.Nullable;

/**
 * One version of an XML content with the origin (author, version…) that produced it.
 *
 * @param <T> The type of origin object
 */
public class TrackedContent<T> {

  private final String content;

  private final @Nullable T origin;

  /**
   * @param content The XML content
   * @param origin  The origin of this version, null if unknown
   */
  public TrackedContent(String content, @Nullable T origin) {
    this.content = content;
    this.origin = origin;
  }

  public String getContent() {
    return this.content;
  }

  public @Nullable T getOrigin() {
    return this.origin;
  }

}
