package com.obvavik.db.oauth;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * All scopes available in ObvaVik.
 */
public enum Scope {
  OPENID,
  PROFILE,
  EMAIL,
  GUEST,
  REVIEWER,
  CONTRIBUTOR,
  MANAGER,
  APPROVER,
  PROJECT_CONTRIBUTOR,
  PROJECT_MANAGER,
  SERVER_GUEST,
  SERVER_REVIEWER,
  SERVER_CONTRIBUTOR,
  SERVER_MANAGER,
  SERVER_APPROVER,
  SERVER_PROJECT_CONTRIBUTOR,
  SERVER_PROJECT_MANAGER,
  PROJECT_CREATOR,
  DEVELOPER,
  ACCOUNT_MANAGER,
  OAUTH_MANAGER,
  WEBHOOK_MANAGER,
  ADMIN,
  ALL,
  UNKNOWN;

  /**
   * Each list ranks one family of scopes from lowest to highest permission. isLowerThan only
   * compares within the family holding its argument, so a group scope is never lower than a
   * project or server scope.
   */
  private static final List<Scope> groupOrder = List.of(GUEST, REVIEWER, CONTRIBUTOR, MANAGER, APPROVER);
  private static final List<Scope> projectOrder = List.of(PROJECT_CONTRIBUTOR, PROJECT_MANAGER);
  private static final List<Scope> serverGroupOrder = List.of(SERVER_GUEST, SERVER_REVIEWER, SERVER_CONTRIBUTOR, SERVER_MANAGER, SERVER_APPROVER);
  private static final List<Scope> serverProjectOrder = List.of(SERVER_PROJECT_CONTRIBUTOR, SERVER_PROJECT_MANAGER);

  /**
   * Returns subset of scopes provided that are lower or equal in terms of permission to the ones in the filter.
   *
   * @param scopes The scopes to be filtered
   * @param filter The filter of scopes
   *
   * @return a Set containing scopes from {@code scopes} that was also in {@code filter} or a lower
   * permission in terms of project/group.
   */
  public static final Set<Scope> filterScopes(final Collection<Scope> scopes, final Collection<Scope> filter) {
    // A scope is kept if filter lists it, or if it ranks below any filter scope in the same
    // family. For example, scopes {REVIEWER, PROJECT_MANAGER} with filter {MANAGER} gives
    // {REVIEWER}. Scopes outside the order lists, such as OPENID, survive only when filter lists
    // them.
    Set<Scope> filtered = new HashSet<>();
    for (var s : scopes) {
      if (filter.contains(s)) {
        filtered.add(s);
      } else {
        for (var fs : filter) {
          if (s.isLowerThan(fs)) {
            filtered.add(s);
          }
        }
      }
    }
    return filtered;
  }

  /**
   * Convert the delimited scope string to a Set of Scope.
   *
   * <p>Note that passing a <code>null</code> value to the method return an empty <code>Set</code>.
   *
   * @param values A space delimited list of scopes as name
   *
   * @return A <code>Set</code> of Scope corresponding to the values listed in the first argument.
   */
  public static Set<Scope> fromDelimitedString(@Nullable String values) {
    if (values == null || values.isEmpty()) return Collections.emptySet();
    // Leading whitespace makes the first token empty, hence the filter. Every unrecognised name
    // maps to UNKNOWN, so several of them collapse into one UNKNOWN entry.
    return Arrays.stream(values.split("\\s+")).filter(s -> !s.isEmpty()).map(Scope::fromString).collect(Collectors.toSet());
  }

  /**
   * Returns the Scope from the specified string.
   *
   * @param value the Scope as a String
   *
   * @return the corresponding scope or UNKNOWN if none is found.
   */
  public static Scope fromString(String value) throws IllegalArgumentException {
    // Only hyphens are converted and the input is not lower-cased. So "project-manager" gives
    // PROJECT_MANAGER, but "EMAIL" gives UNKNOWN. No match returns UNKNOWN rather than throwing.
    value = value.replace('-', '_');
    for (Scope n : values()) {
      if (n.name().toLowerCase().equals(value))
        return n;
    }
    return UNKNOWN; // not found
  }

  /**
   * Joins all the scope into a single string using the specified delimiter between each scope.
   *
   * @param delimiter The string to use as a delimiter
   * @param scopes    The scopes to be joined
   *
   * @return the scopes as a single string
   */
  public static String join(String delimiter, Set<Scope> scopes) {
    // Output order follows the set's iteration order; use normalize when a stable string is
    // needed.
    return scopes.stream().map(Object::toString).collect(Collectors.joining(delimiter));
  }

  /**
   * Normalize the set of scopes so that they appear always in the same order.
   *
   * @param scopes A Set of scope
   *
   * @return The normalized set of scope as a single string
   */
  public static String normalize(final Set<Scope> scopes) {
    if (scopes.isEmpty()) return "";
    // The order is the declaration order of the constants, so reordering them changes the
    // normalized strings. For example, {EMAIL, OPENID} gives "openid email".
    return scopes.stream().sorted(Comparator.comparingInt(Enum::ordinal))
        .map(Object::toString).collect(Collectors.joining(" "));
  }

  /**
   * Whether this scope is lower in terms of group or project permission or not.
   *
   * @param scope A scope to compare with
   *
   * @return true if this scope is lower but in the same group/project permission
   */
  public boolean isLowerThan(Scope scope) {
    if (groupOrder.contains(scope)) {
      return isBefore(scope, groupOrder);
    } else if (projectOrder.contains(scope)) {
      return isBefore(scope, projectOrder);
    } else if (serverGroupOrder.contains(scope)) {
      return isBefore(scope, serverGroupOrder);
    } else if (serverProjectOrder.contains(scope)) {
      return isBefore(scope, serverProjectOrder);
    }
    return false;
  }

  /**
   * Walks the order from lowest upward and is true only if this scope is met before the argument.
   * Equal scopes, or this scope missing from the list, give false. For example, REVIEWER is before
   * MANAGER in groupOrder.
   */
  private boolean isBefore(Scope scope, List<Scope> order) {
    for (var s : order) {
      if (s.equals(scope)) return false;
      if (s.equals(this)) return true;
    }
    return false;
  }

  @Override
  public String toString() {
    // This is the inverse of fromString: PROJECT_MANAGER becomes "project-manager".
    return name().replace('_', '-').toLowerCase();
  }
}
