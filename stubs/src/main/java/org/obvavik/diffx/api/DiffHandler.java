/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): only the members this program calls.
 */
package org.obvavik.diffx.api;

/**
 * Receives the edit script of a diff, one token at a time and in order.
 *
 * @param <T> The type of token
 */
@FunctionalInterface
public interface DiffHandler<T> {

  /**
   * @param operator The operation
   * @param token    The token: from the first list for DEL, from the second list otherwise
   */
  void handle(Operator operator, T token);

}
