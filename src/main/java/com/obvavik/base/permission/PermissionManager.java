package com.obvavik.base.permission;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks what the member making a request may do.
 *
 * <p>The member is the one signed in to the session, or else the one a live OAuth access token
 * sent with the request acts for. The first check loads the member's
 * permissions: administrator or not, and the role in each group the member belongs to.
 */
public final class PermissionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(PermissionManager.class);

  private PermissionManager() {}

  /**
   * @param req         the request
   * @param db          the database
   * @param permissions the permissions of the request's member, loaded on first use
   * @param check       the check to make
   *
   * @return <code>true</code> if the check passes; <code>false</code> if not or if the database
   *         failed.
   */
  public static boolean check(HttpServletRequest req, Database db, Permissions permissions, PermissionCheck check) {
    try {
      if (!permissions.isLoaded()) load(req, db, permissions);
      return check.check(db, permissions);
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to check permission {}", check.getClass().getSimpleName(), ex);
      return false;
    }
  }

  /**
   * Checks and, if the check fails, sends 401 to an anonymous member and 403 to a signed-in one.
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions permissions,
      PermissionCheck check) {
    return check(req, res, db, permissions, check, true);
  }

  /**
   * @param sendError whether to send 401 or 403 when the check fails
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions permissions,
      PermissionCheck check, boolean sendError) {
    boolean passed = check(req, db, permissions, check);
    if (!passed && sendError && !res.isCommitted()) {
      try {
        res.sendError(permissions.getMemberId() == null ? HttpServletResponse.SC_UNAUTHORIZED
            : HttpServletResponse.SC_FORBIDDEN);
      } catch (IOException ex) {
        LOGGER.warn("Unable to send the permission error", ex);
      }
    }
    return passed;
  }

  /**
   * Indicates whether the licence lets members in. When it does not, a refusal for a signed-in
   * member asks for payment rather than forbids.
   *
   * @return <code>true</code> only if the licence has not expired.
   */
  public static boolean checkAllowed() {
    return !SecurityUtils.isLicenseExpired();
  }

  /**
   * @return the permission logged for a request guarded by that check.
   */
  public static AccessEvent.Permission getAccessPermission(PermissionCheck check) {
    return switch (check) {
      case NoCheck c -> AccessEvent.Permission.PUBLIC;
      case ForbiddenCheck c -> AccessEvent.Permission.PUBLIC;
      case AuthenticatedInternalCheck c -> AccessEvent.Permission.AUTHENTICATED;
      case ViewOAuthMemberCheck c -> AccessEvent.Permission.AUTHENTICATED;
      case AdminSystemCheck c -> AccessEvent.Permission.ADMIN;
      case ManageOAuthCheck c -> AccessEvent.Permission.ADMIN;
      case EditGroupCheck c -> AccessEvent.Permission.EDIT;
      case EditURICheck c -> AccessEvent.Permission.EDIT;
      default -> AccessEvent.Permission.VIEW;
    };
  }

  private static void load(HttpServletRequest req, Database db, Permissions permissions) throws DatabaseException {
    Long memberId = SecurityUtils.getAuthenticatedMemberId(req);
    Map<String, String> roles = new LinkedHashMap<>();
    boolean administrator = false;
    if (memberId != null) {
      UserDetails details = new UserDetailsManager().get(db, memberId);
      administrator = MemberRule.isAdministrator(details.flags());
      if (MemberRule.isOAuthManager(details.flags())) permissions.grantOAuthManager();
      for (MemberForGroup mfg : DatabaseQuery.list(db, MemberForGroup.class, "this.member.id == m", "Long m", memberId)) {
        Group group = mfg.getGroup();
        if (group != null) roles.put(group.getName(), Objects.toString(mfg.getRole(), "contributor"));
      }
    }
    permissions.load(memberId, administrator, roles);
    permissions.setInternal(SecurityUtils.getUsername(req) != null);
  }

}
