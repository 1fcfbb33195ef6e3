/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): the start element, end element and
 * attribute tokens that the loader makes.
 */
package org.obvavik.diffx.token.impl;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;

/**
 * A start element, end element or attribute token, equal to another of the same type, namespace,
 * name and value.
 *
 * @param getType      START_ELEMENT, END_ELEMENT or ATTRIBUTE
 * @param namespaceURI The namespace URI ("" for none)
 * @param getName      The local name
 * @param getValue     The attribute value, null for elements
 */
public record MarkupToken(XMLTokenType getType, String namespaceURI, String getName, @Nullable String getValue)
    implements XMLToken {

  @Override
  public String toString() {
    return switch (this.getType) {
      case START_ELEMENT -> "<" + this.getName + ">";
      case END_ELEMENT -> "</" + this.getName + ">";
      default -> "@" + this.getName + "=" + this.getValue;
    };
  }

}
