package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

/**
 * A group or a project (a project's name has no dash, its groups are named "project-group").
 */
public class Group extends DBObject {

  private @Nullable Long id;

  private String name;

  /**
   * The name of the group controlling the visibility of this group.
   */
  private @Nullable String controlGroupName;

  /**
   * The template (owner directory) of this group.
   */
  private @Nullable String ownerDirectory;

  protected Group() {
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public @Nullable String getControlGroupName() {
    return this.controlGroupName;
  }

  public @Nullable String getOwnerDirectory() {
    return this.ownerDirectory;
  }

}
