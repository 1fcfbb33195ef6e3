package com.obvavik.ai.embedding.qdrant;

import com.obvavik.ai.core.AIState;
import com.obvavik.ai.embedding.EmbeddingCollection;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.qdrant.QdrantStore;

/**
 * Hands out the vector store of each collection: one Qdrant collection per collection id (see
 * {@link EmbeddingCollection#toId()}).
 */
public final class QdrantManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(QdrantManager.class);

  private static final Map<String, QdrantStore> STORES = new ConcurrentHashMap<>();

  private QdrantManager() {}

  /**
   * @param collection the collection
   *
   * @return its vector store, opened on first use
   */
  public static EmbeddingStore<TextSegment> getStore(EmbeddingCollection collection) {
    return STORES.computeIfAbsent(collection.toId(), id -> {
      LOGGER.info("Opening vector collection {}", id);
      return new QdrantStore(id);
    });
  }

  /**
   * Closes the stores: embeddings are no longer available.
   */
  public static void shutdown() {
    AIState.getInstance().setEmbeddingAvailable(false);
    for (QdrantStore store : STORES.values()) {
      LOGGER.info("Closing vector collection {}", store.collectionName());
    }
    STORES.clear();
  }
}
