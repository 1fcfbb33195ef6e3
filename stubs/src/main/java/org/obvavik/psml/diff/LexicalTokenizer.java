/*
 * Stand-in for the maker's PSML diff tools (org.obvavik.psml.diff): only the members this
 * program calls.
 */
package org.obvavik.psml.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.diffx.load.TextTokenizer;

/**
 * Splits text into runs of whitespace, words and single punctuation characters, each token
 * carrying the value given by the normalizer.
 */
public class LexicalTokenizer implements TextTokenizer {

  private static final String PATTERN = "\\s+|[^\\s\\p{P}\\p{S}]+|[\\p{P}\\p{S}]";

  /** Whitespace is ASCII whitespace only: a no-break space belongs to the word. */
  private static final Pattern ASCII = Pattern.compile(PATTERN);

  /** Whitespace includes the Unicode spaces. */
  private static final Pattern UNICODE = Pattern.compile(PATTERN, Pattern.UNICODE_CHARACTER_CLASS);

  private final LexicalNormalizer normalizer;

  private boolean useUnicodeSpace = false;

  public LexicalTokenizer(LexicalNormalizer normalizer) {
    this.normalizer = normalizer;
  }

  /**
   * @param useUnicodeSpace Whether Unicode spaces (such as no-break spaces) separate words
   */
  public void setUseUnicodeSpace(boolean useUnicodeSpace) {
    this.useUnicodeSpace = useUnicodeSpace;
  }

  @Override
  public List<LexicalToken> tokenize(String text) {
    List<LexicalToken> tokens = new ArrayList<>();
    Matcher m = (this.useUnicodeSpace ? UNICODE : ASCII).matcher(text);
    while (m.find()) {
      tokens.add(new LexicalToken(m.group(), this.normalizer.normalize(m.group())));
    }
    return tokens;
  }

}
