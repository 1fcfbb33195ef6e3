/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz): only the members this program
 * calls, written from its callers.
 */
package org.obvavik.berlioz.furi;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Values for the variables of a URI pattern, used to expand it.
 */
public final class URIParameters {

  private final Map<String, String> values = new HashMap<>();

  public void set(String name, String value) {
    this.values.put(name, value);
  }

  @Nullable String get(String name) {
    return this.values.get(name);
  }

}
