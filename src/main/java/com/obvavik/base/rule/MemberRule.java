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

  /**
   * The flag of an OAuth manager, who manages the OAuth clients and tokens of all members.
   */
  public static final char OAUTH_MANAGER_FLAG = 'O';

  /**
   * The flag of a disabled member, who may not sign in nor get OAuth tokens.
   */
  public static final char DISABLED_FLAG = 'D';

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
   * @param db     the database (unused: the flags are on the member)
   * @param member the member, if any
   *
   * @return <code>true</code> if the member is an administrator of the server.
   */
  public static boolean isAdministrator(Database db, @Nullable Member member) {
    return member != null && isAdministrator(member.getFlags());
  }

  /**
   * @param flags the member's flags
   *
   * @return <code>true</code> if they make the member an OAuth manager.
   */
  public static boolean isOAuthManager(@Nullable String flags) {
    return flags != null && flags.indexOf(OAUTH_MANAGER_FLAG) >= 0;
  }

  /**
   * @return <code>true</code> if the member is disabled.
   */
  public static boolean isMemberDisabled(Member member) {
    return member.getFlags() != null && member.getFlags().indexOf(DISABLED_FLAG) >= 0;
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
