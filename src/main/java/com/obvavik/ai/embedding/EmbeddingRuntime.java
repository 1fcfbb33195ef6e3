package com.obvavik.ai.embedding;

import com.obvavik.ai.embedding.store.ManifestStore;

import org.jspecify.annotations.Nullable;

/**
 * What the embedding work runs with: the manager made from the loaded configuration and the
 * manifest of the embedded documents.
 *
 * @param manager       the embedding manager
 * @param manifestStore the manifest of the documents
 */
public record EmbeddingRuntime(EmbeddingManager manager, ManifestStore manifestStore) {

  private static volatile @Nullable EmbeddingRuntime instance;

  /**
   * @return the runtime made by the last {@link EmbeddingManager#newInstance}
   *
   * @throws IllegalStateException if no manager was made yet
   */
  public static EmbeddingRuntime getInstance() {
    EmbeddingRuntime runtime = instance;
    if (runtime == null) throw new IllegalStateException("No embedding manager");
    return runtime;
  }

  static void set(EmbeddingRuntime runtime) {
    instance = runtime;
  }
}
