/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): only the members this program calls.
 */
package org.obvavik.diffx.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The namespaces declared in a document, namespace URI to prefix.
 */
public final class NamespaceSet {

  private final Map<String, String> prefixes = new LinkedHashMap<>();

  /**
   * @return A new set holding only the default empty namespace
   */
  public static NamespaceSet noNamespace() {
    NamespaceSet set = new NamespaceSet();
    set.add("", "");
    return set;
  }

  /**
   * Adds a namespace unless its URI is already in the set.
   */
  public void add(String uri, String prefix) {
    this.prefixes.putIfAbsent(uri, prefix);
  }

}
