package com.obvavik.base.security;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * The origins allowed to call this program from a browser (cross-origin resource sharing), such
 * as the URIs of the registered OAuth clients.
 */
public final class CORS {

  private static final Set<String> ORIGINS = ConcurrentHashMap.newKeySet();

  private CORS() {}

  /**
   * Allows the origin; none or an empty one is ignored.
   */
  public static void addOrigin(@Nullable String origin) {
    if (origin != null && !origin.isEmpty()) ORIGINS.add(origin);
  }

  public static void removeOrigin(@Nullable String origin) {
    if (origin != null) ORIGINS.remove(origin);
  }

}
