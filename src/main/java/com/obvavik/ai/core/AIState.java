package com.obvavik.ai.core;

/**
 * The state of the AI services while the application runs.
 */
public final class AIState {

  private static final AIState INSTANCE = new AIState();

  private volatile boolean embeddingAvailable;

  private AIState() {}

  public static AIState getInstance() {
    return INSTANCE;
  }

  /**
   * @return <code>true</code> once the embedding model and the vector store are ready.
   */
  public boolean isEmbeddingAvailable() {
    return this.embeddingAvailable;
  }

  public void setEmbeddingAvailable(boolean available) {
    this.embeddingAvailable = available;
  }
}
