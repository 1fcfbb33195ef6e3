package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

/**
 * A host of URIs: the website itself, an alias of it or an external host.
 */
public class Host extends DBObject {

  private @Nullable Long id;

  private String name;

  private boolean external;

  protected Host() {
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  /**
   * @return <code>true</code> if this host is not one of the website's own hosts.
   */
  public boolean isExternal() {
    return this.external;
  }

}
