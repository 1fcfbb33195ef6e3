package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

/**
 * A folder URI mounted in a group (group folder).
 */
public class GroupURI extends DBObject {

  private @Nullable Long id;

  private @Nullable Group group;

  private @Nullable URI uri;

  protected GroupURI() {
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  public @Nullable Group getGroup() {
    return this.group;
  }

  /**
   * @return the folder URI of this group folder.
   */
  public @Nullable URI getURI() {
    return this.uri;
  }

  /**
   * @return the host of the URI of this group folder.
   */
  public @Nullable Host getHost() {
    return this.uri == null ? null : this.uri.getHost();
  }

}
