package com.obvavik.ai.embedding.store;

import com.obvavik.ai.embedding.Embeddable;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * The manifest of the embedded documents: the state of each document by key, with the last
 * modified date of the version it was made from. It is kept with the vectors, so it lasts as long
 * as they do.
 */
public final class ManifestStore {

  /**
   * The embedding state of a document.
   */
  public enum State {

    /** All its chunks are stored. */
    READY,

    /** Some or all of its chunks could not be stored. */
    ERROR,

    /** It is gone, and so are its chunks. */
    DELETED
  }

  /**
   * The manifest entry of a document.
   *
   * @param state    its embedding state
   * @param modified the last modified date of the version the state applies to
   * @param message  what went wrong, for an error
   * @param doc      the document
   */
  public record Entry(State state, LocalDateTime modified, @Nullable String message, Embeddable doc) {
  }

  private final Map<String, Entry> entries = new ConcurrentHashMap<>();

  public void markReady(Embeddable doc) {
    mark(doc, State.READY, null);
  }

  public void markError(Embeddable doc, String message) {
    mark(doc, State.ERROR, message);
  }

  public void markDeleted(Embeddable doc) {
    mark(doc, State.DELETED, null);
  }

  /**
   * @param key the key of a document
   *
   * @return its manifest entry, if it was ever processed
   */
  public @Nullable Entry get(String key) {
    return this.entries.get(key);
  }

  /**
   * @return the documents whose chunks are stored, in whole or in part
   */
  public List<Embeddable> embedded() {
    return this.entries.values().stream().filter(e -> e.state() != State.DELETED).map(Entry::doc).toList();
  }

  private void mark(Embeddable doc, State state, @Nullable String message) {
    this.entries.put(doc.getKey(), new Entry(state, doc.getLastModified(), message, doc));
  }
}
