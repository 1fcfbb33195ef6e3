/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): the edit script is computed by
 * java-diff-utils (Myers' algorithm, also a shortest edit script) rather than Kumar-Rangan.
 */
package org.obvavik.diffx.algorithm;

import java.util.List;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;

import org.obvavik.diffx.api.DiffHandler;
import org.obvavik.diffx.api.Operator;

/**
 * Computes a shortest edit script between two lists of tokens compared with {@code equals}.
 *
 * @param <T> The type of token
 */
public class KumarRanganAlgorithm<T> {

  /**
   * Reports every token of both lists to the handler, in order: matches and deletions follow the
   * first list, matches and insertions the second. Matches pass the token of the second list.
   *
   * @param from    The first list
   * @param to      The second list
   * @param handler Receives the edit script
   */
  public void diff(List<? extends T> from, List<? extends T> to, DiffHandler<T> handler) {
    List<AbstractDelta<T>> deltas = DiffUtils.diff(List.<T>copyOf(from), List.<T>copyOf(to)).getDeltas();
    int i = 0;
    int j = 0;
    for (AbstractDelta<T> delta : deltas) {
      Chunk<T> source = delta.getSource();
      for (; i < source.getPosition(); i++, j++) {
        handler.handle(Operator.MATCH, to.get(j));
      }
      for (T token : source.getLines()) {
        handler.handle(Operator.DEL, token);
      }
      for (T token : delta.getTarget().getLines()) {
        handler.handle(Operator.INS, token);
      }
      i += source.size();
      j += delta.getTarget().size();
    }
    for (; j < to.size(); j++) {
      handler.handle(Operator.MATCH, to.get(j));
    }
  }

}
