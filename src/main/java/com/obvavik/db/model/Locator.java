/*
 * Persistent record tying an XLink to one URI; both fields are read-only here, the identifier null
 * until insertion.
 */
package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

/**
 * Points an XLink to a URI.
 */
public class Locator extends DBObject {

  private @Nullable Long id;

  private @Nullable URI uri;

  protected Locator() {
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  public @Nullable URI getURI() {
    return this.uri;
  }

}
