/*
 * Stand-in for the maker's PSML diff tools (org.obvavik.psml.diff): only the members this
 * program calls, and the normalization the tokenizer applies.
 */
package org.obvavik.psml.diff;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Normalizes text so that lexically equivalent text compares equal: always Unicode NFC, optionally
 * case folding, and optionally Unicode whitespace folding (each run of whitespace, including
 * no-break and other Unicode spaces, becomes one ASCII space).
 */
public class LexicalNormalizer {

  private static final Pattern UNICODE_WHITESPACE = Pattern.compile("\\s+", Pattern.UNICODE_CHARACTER_CLASS);

  private final boolean caseFolding;

  private final boolean unicodeWhitespaceFolding;

  public LexicalNormalizer(boolean caseFolding, boolean unicodeWhitespaceFolding) {
    this.caseFolding = caseFolding;
    this.unicodeWhitespaceFolding = unicodeWhitespaceFolding;
  }

  public boolean isUnicodeWhitespaceFolding() {
    return this.unicodeWhitespaceFolding;
  }

  /**
   * @param text The text as written
   * @return The normalized text
   */
  public String normalize(String text) {
    String normalized = Normalizer.normalize(text, Normalizer.Form.NFC);
    if (this.caseFolding) {
      normalized = normalized.toLowerCase(Locale.ROOT);
    }
    if (this.unicodeWhitespaceFolding) {
      normalized = UNICODE_WHITESPACE.matcher(normalized).replaceAll(" ");
    }
    return normalized;
  }

}
