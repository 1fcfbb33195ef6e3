package com.obvavik.lifecycle;

import javax.servlet.ServletContext;

import com.obvavik.base.cache.PersistentCache;

/**
 * Closes the persistent caches when the application stops, so that they are written cleanly.
 */
public final class CacheTask implements LifeCycleTask {

  @Override
  public String name() {
    return "cache";
  }

  @Override
  public void init(ServletContext context) {
    // the caches start on first use
  }

  @Override
  public void stop(ServletContext context) {
    PersistentCache.closeAll();
  }

}
