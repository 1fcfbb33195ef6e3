/*
 * Stand-in for the maker's PSML diff tools (org.obvavik.psml.diff): only the members this
 * program calls.
 */
package org.obvavik.psml.diff;

import org.obvavik.diffx.token.impl.CharactersToken;

/**
 * A text token whose value is the normalized form of its characters, so it equals any text token
 * of the same normalized value.
 */
public class LexicalToken extends CharactersToken {

  private final String value;

  public LexicalToken(String characters, String value) {
    super(characters);
    this.value = value;
  }

  @Override
  public String getValue() {
    return this.value;
  }

}
