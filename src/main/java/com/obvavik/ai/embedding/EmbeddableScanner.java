package com.obvavik.ai.embedding;

import java.util.List;

/**
 * Scans for embeddable resources to be included in the embedding process.
 *
 */
public interface EmbeddableScanner<T extends Embeddable> {

  /**
   * Scans for embeddable resources
   */
  List<T> scan() throws EmbeddingException;
}
