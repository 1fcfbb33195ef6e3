package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

/**
 * The membership of a member in a group.
 */
public class MemberForGroup extends DBObject {

  private @Nullable Long id;

  private @Nullable Member member;

  private @Nullable Group group;

  protected MemberForGroup() {
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  public @Nullable Group getGroup() {
    return this.group;
  }

}
