package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

/**
 * The membership of a member in a group.
 */
public class MemberForGroup extends DBObject {

  private @Nullable Long id;

  private @Nullable Member member;

  private @Nullable Group group;

  /**
   * The role of the member in the group, such as "reviewer", "contributor" or "manager".
   */
  private @Nullable String role;

  protected MemberForGroup() {
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  public @Nullable Member getMember() {
    return this.member;
  }

  public @Nullable Group getGroup() {
    return this.group;
  }

  public @Nullable String getRole() {
    return this.role;
  }

}
