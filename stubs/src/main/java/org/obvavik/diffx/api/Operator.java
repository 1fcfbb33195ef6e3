/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): only the members this program calls.
 */
package org.obvavik.diffx.api;

/**
 * The operation of an edit script applied to one token.
 */
public enum Operator {

  /** The token is in both lists. */
  MATCH,

  /** The token is only in the second list. */
  INS,

  /** The token is only in the first list. */
  DEL

}
