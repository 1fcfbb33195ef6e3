package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

/**
 * A locator of an XLink, with its role (<code>null</code> for the main locator).
 */
public class LocatorForXLink extends DBObject {

  private @Nullable Long id;

  private @Nullable XLink xlink;

  private @Nullable Locator locator;

  private @Nullable String role;

  protected LocatorForXLink() {
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  public @Nullable String getRole() {
    return this.role;
  }

  public @Nullable Locator getLocator() {
    return this.locator;
  }

}
