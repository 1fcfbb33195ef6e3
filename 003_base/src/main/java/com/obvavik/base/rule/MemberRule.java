package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;

/**
 * Rules about members.
 */
public final class MemberRule {

  /**
   * The flag of an administrator of the server.
   */
  public static final char ADMINISTRATOR_FLAG = 'A';

  private MemberRule() {}

  /**
   * @param identifier an email (an '@' after the first character) or a username
   *
   * @return the member it names, or <code>null</code> if there is none.
   */
  public static @Nullable Member getMember(Database db, String identifier) throws QueryFailedException {
    return identifier.indexOf('@') > 0 ? DatabaseQuery.getMemberByEmail(db, identifier)
        : DatabaseQuery.getMemberByUsername(db, identifier);
  }

  /**
   * @param flags the member's flags
   *
   * @return <code>true</code> if they make the member an administrator of the server.
   */
  public static boolean isAdministrator(@Nullable String flags) {
    return flags != null && flags.indexOf(ADMINISTRATOR_FLAG) >= 0;
  }

}
