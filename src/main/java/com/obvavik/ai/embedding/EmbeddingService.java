package com.obvavik.ai.embedding;

import com.obvavik.ai.data.FragmentChunk;
import com.obvavik.ai.data.PSMLFragmentChunker;
import com.obvavik.ai.embedding.store.ManifestStore;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service responsible for generating and storing text embeddings in the vector store.
 *
 * <p>This service coordinates:
 * <ul>
 *   <li>Retrieving document content as XML</li>
 *   <li>Converting structured XML into semantic chunks</li>
 *   <li>Generating embeddings for each chunk</li>
 *   <li>Storing embeddings in the configured {@link EmbeddingStore}</li>
 * </ul>
 *
 * <p>Each document is processed into multiple {@link TextSegment} instances,
 * enabling fine-grained semantic search and retrieval.
 *
 */
public final class EmbeddingService {

  /**
   * Central logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingService.class);

  /**
   * Constructs a new EmbeddingService.
   *
   */
  public EmbeddingService() {
    // Do nothing for now
  }

  /**
   * Processes a single Embeddable document:
   * <ol>
   *   <li>Resolves document content as XML</li>
   *   <li>Chunks the XML into semantic segments</li>
   *   <li>Generates embeddings for each chunk</li>
   *   <li>Stores embeddings in the vector store</li>
   * </ol>
   *
   * <p>If the document cannot be resolved, its embeddings are removed. If it produces no chunks,
   * its existing embeddings are removed and it is marked as ready.
   *
   * @param doc The document to process
   */
  public void process(Embeddable doc) {
    LOGGER.debug("Processing embeddings for: {}", doc);

    // Gets the manager and the embedding store for documents
    EmbeddingRuntime runtime = EmbeddingRuntime.getInstance();
    EmbeddingManager manager = runtime.manager();
    EmbeddingStore<TextSegment> store = manager.getEmbeddingStore(EmbeddingCollection.DOCUMENTS);
    ManifestStore manifest = runtime.manifestStore();

    // resolve may return null; try-with-resources skips close on a null resource, so the null
    // check can sit inside.
    try (Reader r = doc.resolve()) {

      // If null, the document is supposed to be removed from the index
      if (r == null) {
        // A null reader means the document should leave the index: its chunks are removed and the
        // manifest marks it deleted.
        removeEmbeddings(doc, store, manifest);
        return;
      }

      // Otherwise generate embeddings
      storeEmbeddings(doc, r, manager, store, manifest);

    } catch (IOException | EmbeddingException ex) {
      // Something weird happened
      LOGGER.warn("Unable to load embeddings for document {}", doc, ex);
    }
  }

  /**
   * Stores document chunks in the vector store.
   */
  private void storeEmbeddings(Embeddable doc,
                               Reader r,
                               EmbeddingManager manager,
                               EmbeddingStore<TextSegment> store,
                               ManifestStore manifest) throws EmbeddingException {

    // First generate the segments
    List<TextSegment> segments;
    // Both failures mark the manifest as error before rethrowing, so process only has to log. An
    // IllegalArgumentException can come from a chunk sequence outside 0..1023 in StableIds.
    try {
      segments = generate(doc, r);
    } catch (EmbeddingException ex) {
      manifest.markError(doc, "Unable to generate chunks from document");
      throw ex;
    } catch (IllegalArgumentException ex) {
      manifest.markError(doc, "Unable to generate chunks from document: "+ex.getMessage());
      throw new EmbeddingException("Unable to generate chunks from document", ex);
    }

    LOGGER.debug("Generating embeddings for {}", doc);
    EmbeddingModel model = manager.getEmbeddingModel();

    // No chunks: remove existing embeddings for this document
    if (segments.isEmpty()) {
      // An empty result still clears the old chunks, otherwise an emptied document would keep
      // stale matches.
      store.removeAll(new MetadataFilterBuilder("doc_key").isEqualTo(doc.getKey()));
      manifest.markReady(doc);
      LOGGER.debug("Document {} produced no chunks; removed existing embeddings.", doc);
      return;
    }

    try {
      // Generate the embeddings
      Response<List<Embedding>> response = model.embedAll(segments);
      List<Embedding> embeddings = response.content();
      // Ids follow the order of segments, as addAll pairs ids, embeddings and segments by index.
      List<String> ids = segmentIds(segments);

      // Checked before anything is removed, so a short response falls through to the per-chunk
      // path rather than storing mismatched pairs.
      if (embeddings.size() != segments.size()) {
        throw new EmbeddingException("Embedding model returned " + embeddings.size()
                                         + " embeddings for " + segments.size() + " segments");
      }

      // Once the response is generated, we first remove the old embeddings for this document
      store.removeAll(new MetadataFilterBuilder("doc_key").isEqualTo(doc.getKey()));

      // Add segments with embeddings
      store.addAll(ids, embeddings, segments);
      manifest.markReady(doc);

      LOGGER.debug("Successfully stored {} chunks with metadata.", embeddings.size());

    } catch (Exception ex) {
      // Err... if it does not work try embedding chunk by chunk
      if (wasInterrupted(ex)) {
        LOGGER.warn("Embedding interrupted before it could be stored: {}", ex.getMessage());
        Thread.currentThread().interrupt();
        return;
      }

      LOGGER.debug("Error trying to embed all at once, trying one chunk at a time");
      // Cleared first so chunks that fail below leave no stale embedding from an earlier version.
      store.removeAll(new MetadataFilterBuilder("doc_key").isEqualTo(doc.getKey()));

      int failures = 0;
      int stored = 0;
      for (TextSegment segment : segments) {
        try {
          Response<Embedding> response = model.embed(segment);
          store.addAll(List.of(segmentId(segment)), List.of(response.content()), List.of(segment));
          stored++;
        } catch (Exception e) {
          if (wasInterrupted(e)) {
            // Chunks already stored stay; the manifest keeps its previous state.
            LOGGER.warn("Embedding interrupted after storing {} of {} chunks for {}", stored, segments.size(), doc);
            Thread.currentThread().interrupt();
            return;
          }
          failures++;
          LOGGER.warn("Unable to process {} {}: {}", doc.getPath(), segment.metadata().getUUID("id"), e.getMessage());
          // The token figure is a rough word count, only meant to spot oversized chunks.
          LOGGER.warn("{} chars  ~{} tokens", segment.text().length(), segment.text().split("\\W+").length);
        }
      }
      // Ready only when every chunk was stored; otherwise an error such as "Unable to process 2 of
      // 10 chunks", with the successful chunks kept.
      if (failures == 0) {
        manifest.markReady(doc);
        LOGGER.debug("Successfully stored {} chunks with metadata using individual embedding calls.", stored);
      } else {
        manifest.markError(doc, "Unable to process "+failures+" of "+segments.size()+" chunks");
      }
    }
  }

  private static List<String> segmentIds(List<TextSegment> segments) throws EmbeddingException {
    List<String> ids = new ArrayList<>(segments.size());
    for (TextSegment segment : segments) {
      ids.add(segmentId(segment));
    }
    return ids;
  }

  /**
   * Every segment built by generate carries an "id" UUID; a missing one is an error, not a reason
   * to make one up.
   */
  private static String segmentId(TextSegment segment) throws EmbeddingException {
    UUID id = segment.metadata().getUUID("id");
    if (id == null) {
      throw new EmbeddingException("Text segment is missing embedding id metadata");
    }
    return id.toString();
  }

  private void removeEmbeddings(Embeddable doc, EmbeddingStore<TextSegment> store, ManifestStore manifest) {
    // If null, the document is supposed to be removed from the index
    store.removeAll(new MetadataFilterBuilder("doc_key").isEqualTo(doc.getKey()));
    LOGGER.debug("Removed chunks with metadata from {}", doc.getKey());
    manifest.markDeleted(doc);
  }

  /**
   * Generate text segment
   */
  private List<TextSegment> generate(Embeddable doc, Reader r) throws EmbeddingException {

    try {
      // Create a chunker for the document
      PSMLFragmentChunker splitter = new PSMLFragmentChunker();

      // Get chunks as text segments
      List<FragmentChunk> chunks = splitter.process(r);
      Long uriid = doc.getUriid();
      long groupid = doc.getGroupid();
      String groupName = doc.getGroupName();

      List<TextSegment> segmentsToEmbed = new ArrayList<>();

      // Iterate through each chunk
      for (FragmentChunk chunk : chunks) {

        // And add to the list of chunks to embed
        Metadata metadata = new Metadata();
        UUID id = toUUID(doc, chunk.fragmentId(), chunk.sequence());
        String docKey = doc.getKey();
        metadata.put("id", id);
        // Example: doc key "12:345", fragment "f2", sequence 0 gives "12:345:f2:0".
        metadata.put("key", docKey+":"+chunk.fragmentId()+":"+chunk.sequence());
        metadata.put("doc_key", docKey);
        metadata.put("fragment", chunk.fragmentId());
        metadata.put("sequence", chunk.sequence());
        metadata.put("path", doc.getPath());
        metadata.put("mediatype", doc.getMediatype());
        metadata.put("doc_title", doc.getDocumentTitle());
        metadata.put("doc_type", doc.getDocumentType());
        metadata.put("modified", doc.getLastModified().toString());
        metadata.put("is_help", doc.isHelp() ? 1 : 0);
        if (uriid != null) {
          metadata.put("uriid", uriid.longValue());
        }
        metadata.put("group_id", groupid);
        metadata.put("group_name", groupName);

        TextSegment segment = TextSegment.from(chunk.text(), metadata);
        segmentsToEmbed.add(segment);
      }
      return segmentsToEmbed;

    } catch (IOException ex) {
      throw new EmbeddingException("Embedding failed due to IO error", ex);
    }
  }

  /**
   * Group and uriid are used when uriid is known, else the path; either way the same fragment and
   * sequence always map to the same id, so re-embedding overwrites rather than duplicates.
   */
  private static UUID toUUID(Embeddable doc, String fragmentId, int sequence) {
    Long uriid = doc.getUriid();
    Long groupid = doc.getGroupid();
    if (uriid != null) {
      return StableIds.toUUID(groupid, uriid, fragmentId, sequence);
    } else {
      return StableIds.toUUID(doc.getPath(), fragmentId, sequence);
    }
  }

  /**
   * Walks the whole cause chain since model and store calls may wrap the InterruptedException.
   */
  private static boolean wasInterrupted(Exception ex) {
    for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
      if (cause instanceof InterruptedException) {
        return true;
      }
    }
    return false;
  }

}
