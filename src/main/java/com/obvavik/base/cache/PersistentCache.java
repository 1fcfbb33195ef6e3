package com.obvavik.base.cache;

import java.io.File;

import com.obvavik.common.properties.Settings;

import org.ehcache.Cache;
import org.ehcache.PersistentCacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named cache whose entries are kept on disk under the data folder ({@code caches}) and survive
 * restarts; values are serialized with Java serialization.
 */
public final class PersistentCache<K, V> {

  private static final Logger LOGGER = LoggerFactory.getLogger(PersistentCache.class);

  private static @Nullable PersistentCacheManager manager;

  private final Cache<K, V> cache;

  private PersistentCache(Cache<K, V> cache) {
    this.cache = cache;
  }

  /**
   * Returns the cache of that specification, creating it on first use.
   *
   * @throws IllegalStateException if the cache manager cannot start
   */
  public static synchronized <K, V> PersistentCache<K, V> getInstance(CacheSpec<K, V> spec) {
    PersistentCacheManager m = manager();
    Cache<K, V> cache = m.getCache(spec.name(), spec.keyType(), spec.valueType());
    if (cache == null) {
      ResourcePoolsBuilder pools = ResourcePoolsBuilder.newResourcePoolsBuilder()
          .heap(spec.heapEntries(), EntryUnit.ENTRIES)
          .disk(spec.diskMB(), MemoryUnit.MB, true);
      CacheConfigurationBuilder<K, V> config = CacheConfigurationBuilder
          .newCacheConfigurationBuilder(spec.keyType(), spec.valueType(), pools);
      if (spec.timeToIdle() != null) {
        config = config.withExpiry(ExpiryPolicyBuilder.timeToIdleExpiration(spec.timeToIdle()));
      }
      cache = m.createCache(spec.name(), config);
    }
    return new PersistentCache<>(cache);
  }

  /**
   * Closes the cache manager so that the caches are written cleanly to disk.
   */
  public static synchronized void closeAll() {
    if (manager != null) {
      manager.close();
      manager = null;
    }
  }

  public @Nullable V get(K key) {
    return this.cache.get(key);
  }

  public void put(K key, V value) {
    this.cache.put(key, value);
  }

  public void remove(K key) {
    this.cache.remove(key);
  }

  public @Nullable V getAndRemove(K key) {
    V value = this.cache.get(key);
    // values read back from disk are copies, so remove(key, value) would find them unequal
    if (value != null) this.cache.remove(key);
    return value;
  }

  public long entryCount() {
    long count = 0;
    for (Cache.Entry<K, V> ignored : this.cache) count++;
    return count;
  }

  public Cache<K, V> getCache() {
    return this.cache;
  }

  private static PersistentCacheManager manager() {
    if (manager == null) {
      File folder = new File(Settings.getDataFolder(), "caches");
      LOGGER.info("Starting persistent caches in {}", folder);
      manager = CacheManagerBuilder.newCacheManagerBuilder()
          .with(CacheManagerBuilder.persistence(folder))
          .withClassLoader(PersistentCache.class.getClassLoader())
          .build(true);
    }
    return manager;
  }

}
