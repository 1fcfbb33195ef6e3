/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): only the members this program calls.
 */
package org.obvavik.diffx.token.impl;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.XMLTokenType;

/**
 * A text token whose value is its characters. Text tokens are equal when their values are.
 */
public class CharactersToken implements TextToken {

  private final String characters;

  public CharactersToken(String characters) {
    this.characters = characters;
  }

  @Override
  public XMLTokenType getType() {
    return XMLTokenType.TEXT;
  }

  @Override
  public String getName() {
    return "#text";
  }

  @Override
  public String getCharacters() {
    return this.characters;
  }

  @Override
  public String getValue() {
    return this.characters;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof TextToken text && getValue().equals(text.getValue());
  }

  @Override
  public int hashCode() {
    return getValue().hashCode();
  }

  @Override
  public String toString() {
    return getCharacters();
  }

}
