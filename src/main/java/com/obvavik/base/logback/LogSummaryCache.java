package com.obvavik.base.logback;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-process cache of per-day log level counters per (logger type, group).
 *
 * <p>Three storage zones:</p>
 * <ul>
 *   <li>Hot: in-memory {@code AtomicLong} arrays for today's traffic. Updated on every log write.</li>
 *   <li>Groups: per-group atomic counters for today, populated on demand from file-based summaries.</li>
 *   <li>Warm: persistent file-based cache for past days. Flushed at midnight rollover.</li>
 * </ul>
 *
 * <p>The warm tier holds only fully closed days.</p>
 *
 */
public final class LogSummaryCache {

  private static final Logger LOGGER = LoggerFactory.getLogger(LogSummaryCache.class);

  /** Singleton instance for the JVM. */
  public static final LogSummaryCache INSTANCE = new LogSummaryCache();

  /**
   * The group tier holds at most 1000 entries. An entry not accessed for 2 hours is evicted, and
   * it must be primed again from file summaries.
   */
  private static final int GROUP_CACHE_MAX_SIZE = 1000;
  private static final int GROUP_CACHE_EXPIRE_HOURS = 2;

  /** Warm tier cache spec: file-based persistent cache for past days. */
  public static final CacheSpec<String, LogDaySummary> CACHE_SPEC = CacheSpec.of("log-daily-summary",
      String.class, LogDaySummary.class, 200L, 10L).withTimeToIdle(Duration.ofDays(30));

  /** Hot tier: non-group atomic counters for today, keyed by hotKey(logType, null). */
  private final ConcurrentHashMap<String, AtomicLong[]> hotCounters = new ConcurrentHashMap<>();

  /**
   * Keys in hotCounters that hold authoritative data loaded from file summaries.
   * Keys not in this set may hold partial in-memory increments only and are not
   * returned by get() for today's date.
   * The sentinel key "all" marks every key as authoritative; it is added after a day rollover.
   */
  private final Set<String> initializedKeys = ConcurrentHashMap.newKeySet();

  /**
   * Groups tier: per-group atomic counters for today.
   * Key format: "loggerType:groupId".
   */
  private final Cache<String, AtomicLong[]> groupCounters = Caffeine.newBuilder()
      .maximumSize(GROUP_CACHE_MAX_SIZE)
      .expireAfterAccess(Duration.ofHours(GROUP_CACHE_EXPIRE_HOURS))
      .build();

  /**
   * Starts at the JVM's local date. increment and get compare it with LocalDate.now(), so the
   * first such call after midnight triggers the rollover.
   */
  private volatile LocalDate currentDay = LocalDate.now();
  /**
   * Stays null until PersistentCache can supply an instance; see warmCache().
   */
  private volatile @Nullable PersistentCache<String, LogDaySummary> warmCache = null;

  /**
   * Private so INSTANCE is the only instance and all threads share one set of counters.
   */
  private LogSummaryCache() {
  }

  /**
   * Record info, warning and error counts incrementally. Access logs are never counted.
   *
   * <p>The ungrouped totals for the log type are always incremented. Group totals are only
   * incremented if they have already been populated from file summaries; otherwise the increments
   * for the group are discarded and the next {@link #get} miss lets the caller prime from file
   * summaries, avoiding double-counting.</p>
   *
   * @param logType  the logger type (from {@link XLoggerAdaptor#getLogDirectory()})
   * @param groupId  the group ID, or {@code null} for ungrouped (cumulative) totals
   * @param infos    count of infos to add
   * @param warnings count of warnings to add
   * @param errors   count of errors to add
   */
  public void increment(String logType, @Nullable Long groupId, long infos, long warnings, long errors) {
    // Access logs are excluded here and in populate; only incrementAlways counts them.
    if ("access".equalsIgnoreCase(logType)) return;
    // Roll over first so this event is counted against the new day rather than the day being
    // flushed.
    checkDayRollover();
    // The ungrouped total always gets the increment, even before it is initialized; a later
    // populate takes the larger of this and the file value.
    incrementKey(hotKey(logType, null), infos, warnings, errors);
    if (groupId != null) {
      // Only increment here if populate() already seeded this counter from file summaries.
      this.groupCounters.asMap().computeIfPresent(hotKey(logType, groupId), (k, counts) -> {
        // In every counter array, index 0 is infos, 1 is warnings and 2 is errors, the same order
        // as LogDaySummary's components.
        counts[0].addAndGet(infos);
        counts[1].addAndGet(warnings);
        counts[2].addAndGet(errors);
        return counts;
      });
    }
  }

  /**
   * @see #increment(String, Long, long, long, long)
   *
   * <p>This is different to the standard increment call: it applies to any log type and always applies the
   * increments, creating the group counters if they do not exist yet.</p>
   */
  public void incrementAlways(String logType, @Nullable Long groupId, long infos, long warnings, long errors) {
    checkDayRollover();
    incrementKey(hotKey(logType, null), infos, warnings, errors);
    if (groupId != null) {
      // Creates a zeroed counter when missing, so a group that was never primed starts counting
      // from this call. A later populate keeps the larger value per level.
      AtomicLong[] counts = this.groupCounters.asMap().computeIfAbsent(hotKey(logType, groupId), k -> new AtomicLong[]{
          new AtomicLong(0), new AtomicLong(0), new AtomicLong(0)});
      counts[0].addAndGet(infos);
      counts[1].addAndGet(warnings);
      counts[2].addAndGet(errors);
    }
  }

  /**
   * Retrieve a cached summary for the given day.
   *
   * <p>For today, the hot tier (ungrouped) or the groups tier (grouped) is checked. For historical days only the
   * warm cache is consulted; callers must fall through to file summaries on a miss.</p>
   *
   * @param logType  the logger type
   * @param date     the day
   * @param groupId  the group ID, or {@code null} for ungrouped
   * @return the cached summary, or empty if not present in the applicable tier
   */
  public Optional<LogDaySummary> get(String logType, LocalDate date, @Nullable Long groupId) {
    // Rolling over first means that right after midnight a request for the previous day goes to
    // the warm tier it was just flushed to.
    checkDayRollover();
    if (date.equals(this.currentDay)) {
      String key = hotKey(logType, groupId);
      AtomicLong[] counts;
      if (groupId == null) {
        // Only return if the key was explicitly initialised from a file summary
        // or all keys were marked as authoritative after a rollover.
        if (!this.initializedKeys.contains(key) && !this.initializedKeys.contains("all")) {
          return Optional.empty();
        }
        // This can still be null when "all" is set but nothing has been counted today for this
        // type; that is returned as empty below.
        counts = this.hotCounters.get(key);
      } else {
        // A group counter exists only once populate or incrementAlways created it, so its presence
        // is enough to return it.
        counts = this.groupCounters.getIfPresent(key);
      }
      if (counts == null) return Optional.empty();
      return Optional.of(new LogDaySummary(counts[0].get(), counts[1].get(), counts[2].get()));
    }
    // Any date other than currentDay, past or future, is looked up only in the warm tier.
    PersistentCache<String, LogDaySummary> warm = warmCache();
    if (warm == null) return Optional.empty();
    // The key holds the group, or the text "null" for ungrouped totals, which matches the keys
    // written by flushTodayToWarm.
    return Optional.ofNullable(warm.get(warmKey(logType, date, groupId)));

  }

  /**
   * Populate the hot or group tier from file summary data.
   *
   * <p>In-memory increments accumulated before this call are kept: each counter is set to the
   * larger of the file-summary value and the current in-memory value.</p>
   *
   * @param logType  the logger type
   * @param groupId  the group ID, or {@code null} for ungrouped
   * @param summary  the counts to seed the cache with
   */
  public void populate(String logType, @Nullable Long groupId, LogDaySummary summary) {
    if ("access".equalsIgnoreCase(logType)) return;
    String key = hotKey(logType, groupId);
    if (groupId == null) {
      // Capture any in-memory increments that arrived before this call so they are not lost.
      AtomicLong[] existing = this.hotCounters.get(key);
      long preInfos = existing != null ? existing[0].get() : 0;
      long preWarnings = existing != null ? existing[1].get() : 0;
      long preErrors = existing != null ? existing[2].get() : 0;
      // computeIfAbsent keeps an array that incrementKey may have created concurrently, so its
      // increments stay on the same object.
      AtomicLong[] counts = this.hotCounters.computeIfAbsent(key, k -> new AtomicLong[]{
          new AtomicLong(0), new AtomicLong(0), new AtomicLong(0)});
      // Use MAX rather than set/add so the counters never go backwards when the rebuilt
      // summary total is smaller than the in-memory increments; it is applied atomically, so an
      // increment made since the values above were read is kept.
      counts[0].accumulateAndGet(Math.max(summary.infos(), preInfos), Math::max);
      counts[1].accumulateAndGet(Math.max(summary.warnings(), preWarnings), Math::max);
      counts[2].accumulateAndGet(Math.max(summary.errors(), preErrors), Math::max);
      // Marks the key so that get() returns it for today and flushTodayToWarm writes it at
      // rollover.
      this.initializedKeys.add(key);
    } else {
      // Same max-merge as the ungrouped branch, done through the Caffeine map view. Group keys
      // never enter initializedKeys.
      Map<String, AtomicLong[]> groupMap = this.groupCounters.asMap();
      AtomicLong[] existing = groupMap.get(key);
      long preInfos = existing != null ? existing[0].get() : 0;
      long preWarnings = existing != null ? existing[1].get() : 0;
      long preErrors = existing != null ? existing[2].get() : 0;
      AtomicLong[] counts = groupMap.computeIfAbsent(key, k -> new AtomicLong[]{
          new AtomicLong(0), new AtomicLong(0), new AtomicLong(0)});
      counts[0].accumulateAndGet(Math.max(summary.infos(), preInfos), Math::max);
      counts[1].accumulateAndGet(Math.max(summary.warnings(), preWarnings), Math::max);
      counts[2].accumulateAndGet(Math.max(summary.errors(), preErrors), Math::max);
    }
  }

  /**
   * Get the warm file-based cache, initialising it lazily if the cache manager is available.
   */
  private @Nullable PersistentCache<String, LogDaySummary> warmCache() {
    // The volatile field is read once here and again under the lock, so only one thread calls
    // getInstance.
    PersistentCache<String, LogDaySummary> cache = this.warmCache;
    if (cache == null) {
      synchronized (this) {
        cache = this.warmCache;
        if (cache == null) {
          try {
            cache = PersistentCache.getInstance(CACHE_SPEC);
            this.warmCache = cache;
          } catch (Exception ex) {
            // The field stays null and the next call retries. Until then get() misses for past
            // days and a rollover flushes nothing.
            LOGGER.debug("Warm cache not yet available: {}", ex.getMessage());
          }
        }
      }
    }
    return cache;
  }

  /**
   * Creates the ungrouped counter on first use. get() only returns it for today once the key is
   * initialized or "all" is set.
   */
  private void incrementKey(String key, long infos, long warnings, long errors) {
    AtomicLong[] counts = this.hotCounters.computeIfAbsent(key, k -> new AtomicLong[]{
        new AtomicLong(0), new AtomicLong(0), new AtomicLong(0)});
    counts[0].addAndGet(infos);
    counts[1].addAndGet(warnings);
    counts[2].addAndGet(errors);
  }

  /**
   * If the clock has ticked into a new day, flush yesterday's totals from the hot tier to the
   * warm cache, reset all hot and group state, and advance {@code currentDay}.
   *
   * <p>Uses double-checked locking so the fast path (no rollover needed) is free of contention.</p>
   */
  private void checkDayRollover() {
    // Uses the JVM's default time zone, so the rollover happens at local midnight.
    LocalDate today = LocalDate.now();
    if (today.equals(this.currentDay)) return;
    synchronized (this) {
      // Checked again under the lock so that only one thread flushes and resets state for a given
      // day.
      if (today.equals(this.currentDay)) return;
      // The flush must run before the clear below, or yesterday's counters would be lost.
      flushTodayToWarm(this.currentDay);
      this.hotCounters.clear();
      this.groupCounters.invalidateAll();
      // "all" is never removed, so from the first rollover on every hot key is returned and
      // flushed.
      this.initializedKeys.add("all");
      // Set last, so fast-path callers keep entering the lock until the flush and reset are done.
      this.currentDay = today;
      LOGGER.debug("Log summary cache rolled over to {}", today);
    }
  }

  /**
   * Write today's per-logType and per-group counters to the persistent warm cache under {@code day}.
   */
  private void flushTodayToWarm(LocalDate day) {
    PersistentCache<String, LogDaySummary> warm = warmCache();
    if (warm == null) return;
    for (Map.Entry<String, AtomicLong[]> entry : this.hotCounters.entrySet()) {
      // Only flush entries that were explicitly initialized from file summaries.
      // Partial in-memory-only increments must not be written to the warm cache.
      if (!this.initializedKeys.contains(entry.getKey()) && !this.initializedKeys.contains("all")) {
        continue;
      }
      putWarm(warm, warmKey(entry.getKey(), day, null), entry.getValue());
    }
    for (Map.Entry<String, AtomicLong[]> entry : this.groupCounters.asMap().entrySet()) {
      String key = entry.getKey();
      // The key is split at the first colon. Keys with no colon or a non-numeric id cannot be
      // turned back into a warm key and are skipped.
      int sep = key.indexOf(':');
      if (sep < 0) continue;
      try {
        String logType = key.substring(0, sep);
        Long groupId = Long.parseLong(key.substring(sep + 1));
        putWarm(warm, warmKey(logType, day, groupId), entry.getValue());
      } catch (NumberFormatException ex) {
        LOGGER.warn("Unable to flush log summary key '{}' to warm cache", key);
      }
    }
  }

  private static void putWarm(PersistentCache<String, LogDaySummary> warm, String key, AtomicLong[] counts) {
    // Each level is read separately, so a concurrent increment may show in some levels and not
    // others.
    warm.put(key, new LogDaySummary(counts[0].get(), counts[1].get(), counts[2].get()));
  }

  /**
   * Key for the hot and group in-memory maps: {@code "logType"} (ungrouped) or {@code "logType:groupId"}.
   *
   * @param logType the logger type
   * @param groupId the group ID, or {@code null} for ungrouped
   * @return the in-memory map key
   */
  private static String hotKey(String logType, @Nullable Long groupId) {
    // For example, ("app", 42) gives "app:42" and ("app", null) gives "app".
    return groupId != null ? logType + ":" + groupId : logType;
  }

  /**
   * Key for the warm file-based cache: {@code "logType:date:groupId"}.
   * @param logType the logger type
   * @param date the date of the data
   * @param groupId the group ID, or {@code null} (it will be written as {@code null}) for ungrouped
   * @return the warm cache key
   */
  private static String warmKey(String logType, LocalDate date, @Nullable Long groupId) {
    // For example, "app" with group 42 gives "app:<yyyy-MM-dd>:42"; without a group the last part
    // is the text "null".
    return logType + ":" + date + ":" + groupId;
  }

}
