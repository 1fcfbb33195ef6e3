/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): the text tokenizer that
 * SAXLoader.setTextTokenizer takes.
 */
package org.obvavik.diffx.load;

import java.util.List;

import org.obvavik.diffx.token.TextToken;

/**
 * Splits the text of one text node into tokens.
 */
@FunctionalInterface
public interface TextTokenizer {

  List<? extends TextToken> tokenize(String text);

}
