package com.obvavik.ai.embedding;

import com.obvavik.ai.config.Modality;
import com.obvavik.common.properties.GlobalSettings;

/**
 * The different types of collections used for storing embeddings.
 */
public enum EmbeddingCollection {

  /**
   * The documents collection.
   */
  DOCUMENTS(Modality.TEXT),

  /**
   * The images collection.
   */
  IMAGES(Modality.IMAGE),

  /**
   * Does not need to create a collection (use the manifest store)
   */
  MANIFEST(Modality.NONE);

  /**
   * The modality associated with this embedding collection.
   */
  private final Modality modality;

  /**
   * Creates a new embedding collection
   *
   * @param modality The modality associated with this collection.
   */
  EmbeddingCollection(Modality modality) {
    this.modality = modality;
  }

  /**
   * @return The modality associated with this embedding collection.
   */
  public Modality modality() {
    return this.modality;
  }

  /**
   * Returns an Id to be used for vector DB to identify this collection. This can only be based on
   * the website itself - not specific groups.
   *
   * @return The identifier for the collection, as used in vector DB.
   */
  public String toId() {
    // Depends only on the website address, so every group shares one collection per type.
    String website = GlobalSettings.getWebsiteAddress();
    return toId(website, this);
  }

  /**
   * Returns an Id to be used for vector DB to identify this collection. This can only be based on
   * the website itself - not specific groups.
   *
   * @param website The address of the website
   * @param type    The type of collection
   *
   * @return The identifier for the collection, as used in vector DB.
   */
  public static String toId(String website, EmbeddingCollection type) {
    // Reverses the host name and appends '_<type>'
    String[] parts = website.split("\\.");
    StringBuilder id = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      // Parts are taken from last to first, each followed by an underscore, so the type name
      // always comes after one.
      id.append(parts[parts.length - i - 1]).append('_');
    }
    id.append(type.name().toLowerCase());
    return id.toString();
  }
}
