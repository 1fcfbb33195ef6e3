package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Rules about members.
 */
public final class MemberRule {

  /**
   * The flag of an administrator of the server.
   *
   * <p>A member's flags are one-character flags, optionally followed by a colon and the names of
   * the projects the member manages, separated by commas: "A", or "M:acme,beta".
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

  /**
   * @param project the name of a project
   * @param flags   the member's flags
   *
   * @return <code>true</code> if they make the member a manager of the project.
   */
  public static boolean isProjectManager(String project, @Nullable String flags) {
    int colon = flags == null ? -1 : flags.indexOf(':');
    return colon >= 0 && List.of(flags.substring(colon + 1).split(",")).contains(project);
  }

  /**
   * @return <code>true</code> if the member has an email address.
   */
  public static boolean hasEmail(Member member) {
    return member.getEmail() != null && !member.getEmail().isEmpty();
  }

}
