/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): only the members this program calls.
 */
package org.obvavik.diffx.token;

import org.jspecify.annotations.Nullable;

/**
 * One token of an XML sequence. Tokens are compared with {@code equals} when diffing.
 */
public interface XMLToken {

  XMLTokenType getType();

  /**
   * @return The local name of an element or attribute, "#text" for text
   */
  String getName();

  /**
   * @return The value of an attribute, the (normalized) text of a text token, null for elements
   */
  @Nullable String getValue();

}
