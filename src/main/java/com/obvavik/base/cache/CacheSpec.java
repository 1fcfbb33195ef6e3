package com.obvavik.base.cache;

import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * The specification of a persistent cache.
 *
 * @param name        The name of the cache, also the name of its folder on disk
 * @param keyType     The class of the keys
 * @param valueType   The class of the values
 * @param heapEntries The number of entries kept in memory
 * @param diskMB      The size of the disk store in MB
 * @param timeToIdle  How long an entry not accessed is kept, null for ever
 */
public record CacheSpec<K, V>(String name, Class<K> keyType, Class<V> valueType, long heapEntries,
    long diskMB, @Nullable Duration timeToIdle) {

  public static <K, V> CacheSpec<K, V> of(String name, Class<K> keyType, Class<V> valueType, long heapEntries, long diskMB) {
    return new CacheSpec<>(name, keyType, valueType, heapEntries, diskMB, null);
  }

  public CacheSpec<K, V> withTimeToIdle(Duration duration) {
    return new CacheSpec<>(this.name, this.keyType, this.valueType, this.heapEntries, this.diskMB, duration);
  }

}
