package com.obvavik.ai.embedding;

/**
 * Thrown when an error occurs resolving content for embeddings
 */
public final class EmbeddingException extends Exception {

  public EmbeddingException(String message) {
    super(message);
  }

  /**
   * Keeps the cause so callers can walk the chain, as wasInterrupted does.
   */
  public EmbeddingException(String message, Exception cause) {
    super(message, cause);
  }
}
