package com.obvavik.ai.config;

/**
 * The kind of content a collection of embeddings holds.
 */
public enum Modality {

  /** Text embeddings. */
  TEXT,

  /** Image embeddings. */
  IMAGE,

  /** No embeddings. */
  NONE
}
