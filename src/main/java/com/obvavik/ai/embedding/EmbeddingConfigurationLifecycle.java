package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.config.Modality;
import com.obvavik.ai.core.AIState;
import com.obvavik.ai.embedding.queue.EmbeddingQueueProcessor;
import com.obvavik.ai.embedding.queue.EmbeddingScheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies a loaded configuration to the embedding work.
 */
public final class EmbeddingConfigurationLifecycle {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingConfigurationLifecycle.class);

  private EmbeddingConfigurationLifecycle() {}

  /**
   * When AI is enabled: loads the embedding model, opens the text collections, starts the queue
   * processor and the scheduler that scans the documents, then makes the embeddings available.
   *
   * @param config the loaded configuration
   */
  public static void onLoad(AIConfig config) {
    AIState.getInstance().setEmbeddingAvailable(false);
    if (!config.isEnabled()) return;
    EmbeddingManager manager = EmbeddingRuntime.getInstance().manager();
    try {
      manager.getEmbeddingModel();
      for (EmbeddingCollection collection : EmbeddingCollection.values()) {
        if (collection.modality() == Modality.TEXT) manager.getEmbeddingStore(collection);
      }
    } catch (RuntimeException ex) {
      LOGGER.error("Embeddings are not available", ex);
      return;
    }
    EmbeddingQueueProcessor.getInstance().start(config.getThreads());
    EmbeddingScheduler.startInstance(new DocumentScanner(config), config.getSchedule());
    AIState.getInstance().setEmbeddingAvailable(true);
  }
}
