/*
 * Stand-in for a collection of the Qdrant vector database, which cannot run here: kept in memory
 * on langchain4j's InMemoryEmbeddingStore.
 */
package standin.qdrant;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

/**
 * Stands in for a collection of the Qdrant vector database, which cannot run here: the points
 * (id, vector and payload) of one collection are kept in memory by langchain4j's
 * InMemoryEmbeddingStore, which searches by cosine similarity and removes by payload filter.
 * They last as long as the program runs.
 */
public final class QdrantStore extends InMemoryEmbeddingStore<TextSegment> {

  private final String collectionName;

  /**
   * @param collectionName the name of the collection
   */
  public QdrantStore(String collectionName) {
    this.collectionName = collectionName;
  }

  /**
   * @return the name of the collection
   */
  public String collectionName() {
    return this.collectionName;
  }
}
