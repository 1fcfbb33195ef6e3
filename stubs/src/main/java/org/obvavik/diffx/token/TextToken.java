/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): only the members this program calls.
 */
package org.obvavik.diffx.token;

/**
 * A text token: its value is what it is compared on, its characters are the text as written.
 */
public interface TextToken extends XMLToken {

  String getCharacters();

  @Override
  String getValue();

}
