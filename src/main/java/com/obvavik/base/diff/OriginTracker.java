package com.obvavik.base.diff;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.algorithm.KumarRanganAlgorithm;
import org.obvavik.diffx.api.DiffHandler;
import org.obvavik.diffx.api.Operator;
import org.obvavik.diffx.config.DiffConfig;
import org.obvavik.diffx.load.SAXLoader;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.xml.NamespaceSet;
import org.obvavik.diffx.xml.Sequence;
import org.obvavik.psml.diff.LexicalNormalizer;
import org.obvavik.psml.diff.LexicalTokenizer;
import org.obvavik.psml.diff.PSMLWhiteSpaceStripper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks a token back to its original origin.
 *
 * @param <T> The type of origin object
 */
public class OriginTracker<T> {

  /**
   * Whether we coalesce consecutive origins into a single token in the tracked sequence.
   */
  private boolean coalesce = true;

  /**
   * Applied to a fresh SAXLoader on every call to track, so changing it affects later calls only.
   */
  private DiffConfig config = DiffConfig.getDefault();

  /**
   * Optional lexical normalizer used to tokenize text.
   *
   * <p>Because of lexical normalization, the equal elements might not be technically recognized as equal.
   */
  private @Nullable LexicalNormalizer normalizer = null;

  public void setTextNormalizer(@Nullable LexicalNormalizer normalizer) {
    this.normalizer = normalizer;
  }

  /**
   * @param coalesce Whether resulting sequence coalescing consecutive origins in a single token
   */
  public void setCoalesce(boolean coalesce) {
    this.coalesce = coalesce;
  }

  /**
   * @return Whether resulting sequence coalescing consecutive origins in a single token
   */
  public boolean isCoalesce() {
    return this.coalesce;
  }

  public DiffConfig getConfig() {
    return this.config;
  }

  public void setConfig(DiffConfig config) {
    this.config = config;
  }

  /**
   * Track the diff from the content provided.
   *
   * @param history The history of changes
   *
   * @return The resulting tracking.
   */
  public TrackedSequence<T> track(List<TrackedContent<T>> history) throws DiffException {
    SAXLoader loader = new SAXLoader();
    loader.setConfig(this.config);
    if (this.normalizer != null) {
      LexicalTokenizer tokenizer = new LexicalTokenizer(this.normalizer);
      // Unicode space handling in the tokenizer follows the normalizer's own whitespace folding
      // setting.
      tokenizer.setUseUnicodeSpace(this.normalizer.isUnicodeWhitespaceFolding());
      loader.setTextTokenizer(tokenizer);
    }
    KumarRanganAlgorithm<TrackedToken<T>> algorithm = new KumarRanganAlgorithm<>();
    // Where we are keeping the results
    List<TrackedToken<T>> previous = List.of();
    // Keep track of the namespaces
    NamespaceSet namespaces = NamespaceSet.noNamespace();
    // Run through each item in the history
    for (TrackedContent<T> change : history) {
      String content = change.getContent();
      try {
        // Each version is parsed independently, then diffed against the tokens produced from the
        // previous version.
        Sequence sequence = loader.load(content);
        // Size before stripping and untokenizing, kept only for the debug message.
        int size = sequence.size();
        PSMLWhiteSpaceStripper stripper = new PSMLWhiteSpaceStripper();
        sequence = stripper.process(sequence);
        sequence = PSMLDiffUtils.untokenize(sequence, List.of("value", "xref", "blockxref"));
        LOGGER.debug("{} reduced to {} after stripping/untokenizing", size, sequence.size());
        // Update namespace
        namespaces = sequence.getNamespaces();
        // Keep track of all tokens
        List<TrackedToken<T>> tokens = TrackedTokens.track(sequence, change.getOrigin());
        // Now do the diff
        TrackHandler<T> handler = new TrackHandler<>(previous, this.normalizer != null);
        // On the first iteration previous is empty, so every token of the first version is
        // inserted with that version's origin.
        algorithm.diff(previous, tokens, handler);
        previous = handler.getTokens();
      } catch (Exception ex) {
        LOGGER.error("Error tracking changes on content: {}", content);
        // Logged with the offending content, then rethrown unchanged so the caller still sees the
        // failure.
        throw ex;
      }
    }
    // Coalescing happens once, after all versions are merged, so the diff always works on
    // uncoalesced tokens.
    if (this.coalesce) {
      previous = TrackedTokens.coalesce(previous);
    }
    return new TrackedSequence<>(namespaces, previous);
  }

  /**
   *
   * @param history  The history of changes
   * @param complete Whether this is the complete content or a partial change
   *
   * @return The resulting tracking.
   */
  public TrackedSequence<T> track(List<TrackedContent<T>> history, boolean complete) throws DiffException {
    // Use a shallow copy if partial content
    List<TrackedContent<T>> actual = history;
    // For partial content the first version has no origin, so its tokens are not attributed to
    // anyone. The original list is left untouched, but an empty history fails on getFirst.
    if (!complete) {
      actual = new ArrayList<>(history);
      actual.set(0, new TrackedContent<>(history.getFirst().getContent(), null));
    }
    return track(actual);
  }

  /**
   * Track the diff from the content in the reverse order they were provided.
   *
   * <p>This is useful when the origin is associated with the result, rather than the action.
   *
   * @param history The history of changes
   *
   * @return The resulting tracking.
   */
  public TrackedSequence<T> trackReverse(List<TrackedContent<T>> history) throws DiffException {
    List<TrackedContent<T>> reverse = new ArrayList<>(history.size());
    // Each content takes the origin of the entry after it, and the last content gets none. For
    // example, [A/o1, B/o2, C/o3] becomes [C/null, B/o3, A/o2], so the first origin is never used.
    for (int i = history.size() - 1; i >= 0; i--) {
      String content = history.get(i).getContent();
      TrackedContent<T> next = i < history.size() - 1 ? history.get(i + 1) : null;
      reverse.add(new TrackedContent<>(content, next != null ? next.getOrigin() : null));
    }
    return track(reverse);
  }

  /**
   * A handler that tracks the changes to the original list of tokens.
   *
   * <p>This handler tracks the changes to the original sequence of tokens, keeping the
   * original tracked tokens on matches so that their origin is preserved.
   *
   * <p>If an insertion is detected, the handler adds the token of the operation
   * to the resulting sequence. If a match is detected, then the original token is added.
   *
   * @param <T> The type of origin object
   */
  private static class TrackHandler<T> implements DiffHandler<TrackedToken<T>> {

    /**
     * The original list of tokens.
     */
    private final List<TrackedToken<T>> original;

    /**
     * The tracked tokens.
     *
     * <p>This is the list that will be updated according to the reported changes.
     */
    private final List<TrackedToken<T>> tokens;

    /**
     * Whether we use lexical normalization.
     */
    private final boolean lexical;

    /**
     * The index of the original token
     */
    private int i = 0;

    TrackHandler(List<TrackedToken<T>> original, boolean lexical) {
      this.original = original;
      this.tokens = new ArrayList<>(original.size());
      this.lexical = lexical;
    }

    @Override
    public void handle(Operator operator, TrackedToken<T> token) {
      // With lexical normalization, matching text tokens may carry different words. The new text
      // is kept, but it is attributed to the older origin.
      if (operator == Operator.MATCH) {
        // Keep the unchanged original TrackedToken
        final TrackedToken<T> o = this.original.get(i);
        if (this.lexical && token.getType() == XMLTokenType.TEXT && token.getToken() != o.getToken()) {
          this.tokens.add(new TrackedToken<>(token.getToken(), o.getOrigin()));
        } else {
          this.tokens.add(o);
        }
      } else if (operator != Operator.DEL) {
        // Insert the token coming from the new content
        this.tokens.add(token);
      }
      // For deletions and matches, move forward
      if (operator != Operator.INS) {
        // Only matches and deletions consume a token from the original list, so i stays aligned
        // with it. Insertions do not advance it.
        i++;
      }
    }

    public List<TrackedToken<T>> getTokens() {
      return this.tokens;
    }

  }

  private static final Logger LOGGER = LoggerFactory.getLogger(OriginTracker.class);

}
