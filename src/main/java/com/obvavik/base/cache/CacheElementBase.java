package com.obvavik.base.cache;

import java.io.Serializable;

/**
 * Base of the cache elements that know when they were made and their ID.
 */
public abstract class CacheElementBase implements CacheElement, Serializable {

  private static final long serialVersionUID = 1L;

  private final long cachedAt = System.currentTimeMillis();

  @Override
  public long cachedAt() {
    return this.cachedAt;
  }

  /**
   * @return the ID of the element, its key in the cache.
   */
  public abstract Object getID();

}
