/*
 * Stand-in for the maker's PSML diff tools (org.obvavik.psml.diff): only the members this
 * program calls.
 */
package org.obvavik.psml.diff;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.xml.Sequence;

/**
 * Removes the ignorable whitespace of PSML: text nodes made only of whitespace directly inside a
 * PSML element that holds elements but no text (document, section, fragment, list, table…).
 * Whitespace in mixed content (para, heading, item, cell…) is kept.
 */
public class PSMLWhiteSpaceStripper {

  private static final Set<String> ELEMENT_ONLY = Set.of("document", "documentinfo", "uri", "publication",
      "fragmentinfo", "locator", "notes", "metadata", "properties", "section", "fragment", "properties-fragment",
      "property", "xref-fragment", "list", "nlist", "table", "row", "reversexrefs");

  /**
   * @param in The sequence loaded from PSML
   * @return A new sequence without the ignorable whitespace
   */
  public Sequence process(Sequence in) {
    List<XMLToken> tokens = new ArrayList<>();
    in.forEach(tokens::add);
    Sequence out = new Sequence(in.getNamespaces());
    Deque<String> parents = new ArrayDeque<>();
    for (int i = 0; i < tokens.size(); i++) {
      XMLToken token = tokens.get(i);
      if (token.getType() == XMLTokenType.START_ELEMENT) {
        parents.push(token.getName());
      } else if (token.getType() == XMLTokenType.END_ELEMENT) {
        parents.pop();
      } else if (token instanceof TextToken text && text.getCharacters().isBlank()
          && ELEMENT_ONLY.contains(parents.peek())
          && tokens.get(i - 1).getType() != XMLTokenType.TEXT
          && tokens.get(i + 1).getType() != XMLTokenType.TEXT) {
        continue;
      }
      out.add(token);
    }
    return out;
  }

}
