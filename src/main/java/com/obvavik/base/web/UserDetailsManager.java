package com.obvavik.base.web;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.time.Duration;
import java.util.Objects;

/**
 * Loads the details of members, kept for a minute so each request does not reload them.
 */
public final class UserDetailsManager {

  private static final Cache<Long, UserDetails> CACHE = Caffeine.newBuilder()
      .expireAfterWrite(Duration.ofMinutes(1)).maximumSize(10_000).build();

  /**
   * @return the details of the member, from the cache if there.
   *
   * @throws QueryFailedException if the member could not be loaded or does not exist
   */
  public UserDetails get(Database db, long memberId) throws QueryFailedException {
    return get(db, memberId, false);
  }

  /**
   * @param reload <code>true</code> to load the details from the database even if cached
   *
   * @return the details of the member.
   *
   * @throws QueryFailedException if the member could not be loaded or does not exist
   */
  public UserDetails get(Database db, long memberId, boolean reload) throws QueryFailedException {
    UserDetails details = reload ? null : CACHE.getIfPresent(memberId);
    if (details == null) {
      Member member = DatabaseQuery.getMemberById(db, memberId);
      if (member == null) throw new QueryFailedException("No member with id " + memberId);
      details = new UserDetails(member.getEmail(), Objects.toString(member.getFlags(), ""));
      CACHE.put(memberId, details);
    }
    return details;
  }

}
