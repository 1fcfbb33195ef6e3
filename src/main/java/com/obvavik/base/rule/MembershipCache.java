package com.obvavik.base.rule;

import com.obvavik.db.model.MemberForGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The memberships loaded for members, shared by all instances; cleared when group settings change
 * since what a membership allows depends on them.
 */
public final class MembershipCache {

  /**
   * The memberships by member id and group name ("12:acme-team").
   */
  private static final Map<String, MemberForGroup> MEMBERSHIPS = new ConcurrentHashMap<>();

  /**
   * Removes all cached memberships.
   */
  public void removeAll() {
    MEMBERSHIPS.clear();
  }

}
