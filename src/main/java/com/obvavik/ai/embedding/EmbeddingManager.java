package com.obvavik.ai.embedding;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.qdrant.QdrantManager;
import com.obvavik.ai.embedding.store.ManifestStore;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the embedding model set in the configuration and the vector store of each collection.
 */
public final class EmbeddingManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingManager.class);

  private final AIConfig config;

  private @Nullable EmbeddingModel model;

  private EmbeddingManager(AIConfig config) {
    this.config = config;
  }

  /**
   * Makes a manager for the configuration and the runtime that holds it, with an empty manifest.
   *
   * @param config the loaded configuration
   *
   * @return the new manager
   */
  public static EmbeddingManager newInstance(AIConfig config) {
    EmbeddingManager manager = new EmbeddingManager(config);
    EmbeddingRuntime.set(new EmbeddingRuntime(manager, new ManifestStore()));
    return manager;
  }

  /**
   * @param collection the collection
   *
   * @return its vector store
   */
  public EmbeddingStore<TextSegment> getEmbeddingStore(EmbeddingCollection collection) {
    return QdrantManager.getStore(collection);
  }

  /**
   * @return the embedding model, loaded on first use
   *
   * @throws IllegalStateException if the model set in the configuration cannot be loaded
   */
  public synchronized EmbeddingModel getEmbeddingModel() {
    EmbeddingModel m = this.model;
    if (m == null) {
      LOGGER.info("Loading embedding model {}", this.config.getModel());
      try {
        m = (EmbeddingModel) Class.forName(this.config.getModel()).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException | ClassCastException ex) {
        throw new IllegalStateException("Unable to load embedding model " + this.config.getModel(), ex);
      }
      this.model = m;
    }
    return m;
  }
}
