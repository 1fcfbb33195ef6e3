package com.obvavik.base.security;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signing in and out, the signed-in member, passwords and the licence.
 *
 * <p>A signed-in member is kept in the session under the attributes <code>ps-memberid</code>
 * (Long) and <code>ps-username</code>.
 */
public final class SecurityUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(SecurityUtils.class);

  /** Session attribute holding the id of the signed-in member. */
  public static final String MEMBER_ID_ATTRIBUTE = "ps-memberid";

  /** Session attribute holding the username of the signed-in member. */
  public static final String USERNAME_ATTRIBUTE = "ps-username";

  /** Failed password checks allowed for a username before its account is locked. */
  private static final int MAX_FAILED_ATTEMPTS = 5;

  /**
   * The failed password checks by username; an account stays locked until 15 minutes after the
   * last failure.
   */
  private static final Cache<String, AtomicInteger> FAILED_ATTEMPTS = Caffeine.newBuilder()
      .expireAfterWrite(Duration.ofMinutes(15)).maximumSize(10_000).build();

  private SecurityUtils() {}

  /**
   * @return the username of the signed-in member or <code>null</code>.
   */
  public static @Nullable String getUsername(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    Object username = session != null ? session.getAttribute(USERNAME_ATTRIBUTE) : null;
    return username != null ? username.toString() : null;
  }

  /**
   * @return the id of the signed-in member, or else of the member a live OAuth access token sent
   *         with <code>Authorization: Bearer</code> acts for, or <code>null</code>.
   */
  public static @Nullable Long getAuthenticatedMemberId(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    Object id = session != null ? session.getAttribute(MEMBER_ID_ATTRIBUTE) : null;
    if (id instanceof Long memberId) return memberId;
    String bearer = HTTP.getBearerToken(req.getHeader("Authorization"));
    AccessToken token = bearer != null ? AccessTokenManager.singleton().get(bearer) : null;
    return token != null ? token.memberId() : null;
  }

  public static String getRemoteIP(HttpServletRequest req) {
    return Objects.toString(req.getRemoteAddr(), "");
  }

  public static String getUserAgent(HttpServletRequest req) {
    return Objects.toString(req.getHeader("User-Agent"), "");
  }

  /**
   * Checks the password of a member given by username or email.
   *
   * <p>A member whose email only allows signing in through an identity provider has no password
   * access. After 5 failed checks for a member, its account is locked for 15 minutes.
   *
   * @param db          the database
   * @param credentials the username (or email) and the password
   * @param ip          the address the attempt comes from, for the log
   *
   * @return <code>true</code> if the member exists and the password matches.
   *
   * @throws LockedAccountException if the account is locked
   * @throws QueryFailedException if the member could not be loaded
   */
  public static boolean checkPassword(Database db, String[] credentials, String ip)
      throws LockedAccountException, QueryFailedException {
    String username = credentials[0];
    Member member = MemberRule.getMember(db, username);
    // failures count for the member, whichever of its names (or spelling of its email) was typed
    String key = member != null ? "#" + member.getId() : username.toLowerCase();
    AtomicInteger failures = FAILED_ATTEMPTS.getIfPresent(key);
    if (failures != null && failures.get() >= MAX_FAILED_ATTEMPTS)
      throw new LockedAccountException("Account locked after " + MAX_FAILED_ATTEMPTS + " failed attempts");
    String hash = member != null ? member.getPassword() : null;
    String email = member != null ? member.getEmail() : null;
    boolean ok = hash != null && (email == null || getIdentityConfig().allowsPasswordForEmail(email))
        && Passwords.match(credentials[1].toCharArray(), hash);
    if (ok) {
      FAILED_ATTEMPTS.invalidate(key);
    } else {
      AtomicInteger count = FAILED_ATTEMPTS.get(key, u -> new AtomicInteger());
      count.incrementAndGet();
      FAILED_ATTEMPTS.put(key, count);
      LOGGER.warn("Failed password check for '{}' from {}", username, ip);
    }
    return ok;
  }

  /**
   * Signs the member in: a new session id is issued (against session fixation) and the member is
   * put in the session.
   */
  public static void login(HttpServletRequest req, Member member) {
    if (req.getSession(false) != null) req.changeSessionId();
    HttpSession session = req.getSession(true);
    session.setAttribute(MEMBER_ID_ATTRIBUTE, member.getId());
    session.setAttribute(USERNAME_ATTRIBUTE, member.getUsername());
  }

  /**
   * Signs the member out by ending the session.
   *
   * @param db  the database of the request
   * @param req the request
   * @param res the response
   */
  public static void logout(Database db, HttpServletRequest req, HttpServletResponse res) {
    HttpSession session = req.getSession(false);
    if (session != null) {
      LOGGER.info("Member '{}' signed out", session.getAttribute(USERNAME_ATTRIBUTE));
      session.invalidate();
    }
  }

  /**
   * Indicates whether the licence has expired.
   *
   * <p>No product key can be verified by this program, so the licence always counts as expired,
   * whatever the <code>productKey</code> and <code>licenseExpires</code> settings say.
   *
   * @return <code>true</code>
   */
  public static boolean isLicenseExpired() {
    return true;
  }

  /**
   * @return the configuration of the identity providers.
   */
  public static IdentityConfig getIdentityConfig() {
    return IdentityConfig.getInstance();
  }

}
