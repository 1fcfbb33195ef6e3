package com.obvavik.ai.embedding;

import java.io.Reader;
import java.time.LocalDateTime;

import org.jspecify.annotations.Nullable;

/**
 * Represents a Content for which embeddings can be generated.
 * Provides methods to resolve content as well as retrieve related metadata.
 *
 */
public sealed interface Embeddable permits PSMLDocumentReference, HelpArticleReference {

  /**
   * @return The ObvaVik path of this document
   */
  String getPath();

  /**
   * @return The ObvaVik uriid of this document
   */
  @Nullable
  Long getUriid();

  /**
   * @return The ObvaVik group id
   */
  Long getGroupid();

  /**
   * @return The group name
   */
  String getGroupName();

  boolean isHelp();

  /**
   * @return The document title
   */
  String getDocumentTitle();

  /**
   * @return The document type
   */
  String getDocumentType();

  /**
   * @return The key, using the group id and uriid if the group id is positive, otherwise the path
   */
  default String getKey() {
    // Key doubles as the doc_key metadata used to find and remove a document's embeddings, so it
    // must stay stable. Example: group 12, uriid 345 gives "12:345"; a group id of 0 or below, or
    // no uriid, gives the path.
    return getGroupid() > 0 && getUriid() != null ? getGroupid()+":"+getUriid() : getPath();
  }

  /**
   * @return The mediatype to use
   */
  default String getMediatype() {
    // Stored as the mediatype metadata on every chunk.
    return "application/vnd.obvavik.psml+xml";
  }

  /**
   * Resolves the document content for embedding.
   *
   * @return a Reader for the document content
   *
   * @throws EmbeddingException if the content cannot be accessed or converted
   */
  @Nullable
  Reader resolve() throws EmbeddingException;

  /**
   * @return the last modified date of the ressource
   */
  LocalDateTime getLastModified();

}
