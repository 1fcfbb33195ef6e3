package com.obvavik.base.cache;

/**
 * An element stored in a cache.
 */
public interface CacheElement {

  /**
   * @return when the element was cached, in milliseconds since the epoch.
   */
  long cachedAt();

}
