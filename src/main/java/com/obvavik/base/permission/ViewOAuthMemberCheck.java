package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

/**
 * The member may see the OAuth clients of that member: its own, or any for an administrator.
 */
public final class ViewOAuthMemberCheck implements PermissionCheck {

  private final Member member;

  public ViewOAuthMemberCheck(Member member) {
    this.member = member;
  }

  @Override
  public boolean check(Database db, Permissions permissions) {
    Long id = permissions.getMemberId();
    return id != null && (id.equals(this.member.getId()) || permissions.getAdminSystem());
  }

}
