package com.obvavik.base.diff;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;

/**
 * An XML token with the origin that introduced it.
 *
 * <p>Two tracked tokens are equal when their tokens are, whatever their origins, so that a diff
 * matches the same token from different versions.
 *
 * @param <T> The type of origin object
 */
public class TrackedToken<T> {

  private final XMLToken token;

  private final @Nullable T origin;

  public TrackedToken(XMLToken token, @Nullable T origin) {
    this.token = token;
    this.origin = origin;
  }

  public XMLToken getToken() {
    return this.token;
  }

  public @Nullable T getOrigin() {
    return this.origin;
  }

  public XMLTokenType getType() {
    return this.token.getType();
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof TrackedToken<?> other && this.token.equals(other.token);
  }

  @Override
  public int hashCode() {
    return this.token.hashCode();
  }

  @Override
  public String toString() {
    return this.token + " [" + this.origin + "]";
  }

}
