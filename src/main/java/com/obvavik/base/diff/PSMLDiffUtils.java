package com.obvavik.base.diff;

import java.util.List;

import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.impl.CharactersToken;
import org.obvavik.diffx.xml.Sequence;
import org.obvavik.psml.diff.LexicalToken;

/**
 * Miscellaneous utilities for the DiffX module.
 */
public final class PSMLDiffUtils {
  private PSMLDiffUtils() {
    // private constructor
  }

  /**
   * Returns the XML sequence given with the text inside the given element names coalesced.
   *
   * <p>The text within each of these elements is coalesced into a single {@link CharactersToken}
   * or {@link LexicalToken} placed just before the end element.
   *
   * @param in The initial sequence
   * @param elements The names of the elements whose text is coalesced
   *
   * @return The XML sequence with the text of these elements coalesced
   */
  public static Sequence untokenize(Sequence in, List<String> elements) {
    // The output keeps the input's namespaces.
    Sequence out = new Sequence(in.getNamespaces());
    // Buffer for the current characters
    final StringBuilder text = new StringBuilder();
    final StringBuilder normalized = new StringBuilder();
    // A flag rather than a depth counter: the first end of any listed element switches coalescing
    // off.
    boolean coalesce = false;
    for (XMLToken token : in) {
      switch (token.getType()) {
        case START_ELEMENT:
          if (elements.contains(token.getName())) {
            coalesce = true;
          }
          out.add(token);
          break;
        case END_ELEMENT:
          if (elements.contains(token.getName())) {
            coalesce = false;
            // Add characters token and reset the buffer
            String characters = text.toString();
            String value = normalized.toString();
            // Raw and normalized text are only kept apart when they differ. An element with no
            // text still gets an empty CharactersToken.
            out.add(characters.equals(value) ? new CharactersToken(characters) : new LexicalToken(characters, value));
            text.setLength(0);
            normalized.setLength(0);
          }
          out.add(token);
          break;
        case TEXT:
          if (coalesce) {
            text.append(((TextToken) token).getCharacters());
            // The value is buffered separately because it can differ from the characters when the
            // text was lexically normalized.
            normalized.append(token.getValue());
          } else {
            out.add(token);
          }
          break;
        default:
          out.add(token);
      }
    }
    return out;
  }

}
