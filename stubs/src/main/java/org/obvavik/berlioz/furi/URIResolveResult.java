/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz): only the members this program
 * calls, written from its callers.
 */
package org.obvavik.berlioz.furi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The values of the variables found when a path matched a URI pattern.
 */
public final class URIResolveResult {

  private final Map<String, String> values;

  URIResolveResult(Map<String, String> values) {
    this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
  }

  /**
   * @return the value of the variable or <code>null</code> if the pattern has no such variable.
   */
  public @Nullable Object get(String name) {
    return this.values.get(name);
  }

  /**
   * @return the names of the variables, in the order of the pattern.
   */
  public Iterable<String> names() {
    return this.values.keySet();
  }

}
