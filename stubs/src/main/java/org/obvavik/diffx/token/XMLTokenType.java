/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): only the members this program calls.
 */
package org.obvavik.diffx.token;

/**
 * The kinds of XML token a sequence holds.
 */
public enum XMLTokenType {

  START_ELEMENT,

  END_ELEMENT,

  ATTRIBUTE,

  TEXT

}
