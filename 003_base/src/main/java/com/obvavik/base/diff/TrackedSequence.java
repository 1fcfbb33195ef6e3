package com.obvavik.base.diff;

import java.util.List;

import org.obvavik.diffx.xml.NamespaceSet;

/**
 * The result of tracking: the tokens of the last version, each with the origin that introduced it.
 *
 * @param <T> The type of origin object
 */
public class TrackedSequence<T> {

  private final NamespaceSet namespaces;

  private final List<TrackedToken<T>> tokens;

  public TrackedSequence(NamespaceSet namespaces, List<TrackedToken<T>> tokens) {
    this.namespaces = namespaces;
    this.tokens = List.copyOf(tokens);
  }

  /**
   * @return The namespaces of the last version
   */
  public NamespaceSet getNamespaces() {
    return this.namespaces;
  }

  /**
   * @return The tracked tokens, in document order
   */
  public List<TrackedToken<T>> getTokens() {
    return this.tokens;
  }

}
