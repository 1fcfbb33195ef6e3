package com.obvavik.base.rule;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import org.jspecify.annotations.Nullable;

/**
 * The membership of a member in a group, as printed.
 */
public final class Membership {

  private final MemberForGroup membership;

  public Membership(MemberForGroup membership) {
    this.membership = membership;
  }

  /**
   * @return the id of the membership (the MemberForGroup row).
   */
  public Long getMemberForGroupID() {
    return this.membership.getId();
  }

  public @Nullable Member getMember() {
    return this.membership.getMember();
  }

  public @Nullable Group getGroup() {
    return this.membership.getGroup();
  }

  public @Nullable String getRole() {
    return this.membership.getRole();
  }

}
