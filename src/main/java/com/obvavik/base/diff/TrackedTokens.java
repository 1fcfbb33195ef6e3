package com.obvavik.base.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.token.impl.CharactersToken;
import org.obvavik.diffx.xml.Sequence;
import org.obvavik.psml.diff.LexicalToken;

/**
 * Utilities to make and merge lists of tracked tokens.
 */
public final class TrackedTokens {

  private TrackedTokens() {
    // static methods only
  }

  /**
   * @param sequence The tokens of one version
   * @param origin   The origin of that version
   * @param <T>      The type of origin object
   *
   * @return Every token of the sequence tagged with the origin
   */
  public static <T> List<TrackedToken<T>> track(Sequence sequence, @Nullable T origin) {
    List<TrackedToken<T>> tokens = new ArrayList<>(sequence.size());
    for (XMLToken token : sequence) {
      tokens.add(new TrackedToken<>(token, origin));
    }
    return tokens;
  }

  /**
   * Merges each run of consecutive text tokens with the same origin into one text token.
   *
   * <p>The merged token is a {@link CharactersToken}, or a {@link LexicalToken} when the merged
   * characters differ from the merged normalized values. Other tokens are kept as they are.
   *
   * @param tokens The tracked tokens
   * @param <T>    The type of origin object
   *
   * @return A new list with the runs merged
   */
  public static <T> List<TrackedToken<T>> coalesce(List<TrackedToken<T>> tokens) {
    List<TrackedToken<T>> out = new ArrayList<>(tokens.size());
    int i = 0;
    while (i < tokens.size()) {
      TrackedToken<T> first = tokens.get(i);
      int end = i + 1;
      while (first.getType() == XMLTokenType.TEXT && end < tokens.size()
          && tokens.get(end).getType() == XMLTokenType.TEXT
          && Objects.equals(first.getOrigin(), tokens.get(end).getOrigin())) {
        end++;
      }
      if (end == i + 1) {
        out.add(first);
      } else {
        StringBuilder characters = new StringBuilder();
        StringBuilder value = new StringBuilder();
        for (TrackedToken<T> t : tokens.subList(i, end)) {
          characters.append(((TextToken) t.getToken()).getCharacters());
          value.append(t.getToken().getValue());
        }
        String c = characters.toString();
        String v = value.toString();
        out.add(new TrackedToken<>(c.equals(v) ? new CharactersToken(c) : new LexicalToken(c, v), first.getOrigin()));
      }
      i = end;
    }
    return out;
  }

}
