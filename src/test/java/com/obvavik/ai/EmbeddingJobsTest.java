package com.obvavik.ai;

import static com.obvavik.group.GroupTestData.insert;
import static com.obvavik.group.GroupTestData.connect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.core.AIState;
import com.obvavik.ai.embedding.EmbeddingCollection;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.EmbeddingRuntime;
import com.obvavik.ai.embedding.EmbeddingService;
import com.obvavik.ai.embedding.PSMLDocumentReference;
import com.obvavik.ai.embedding.StableIds;
import com.obvavik.ai.embedding.store.ManifestStore;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.lifecycle.LifeCycleListener;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The embedding jobs, run by the lifecycle listener with AI enabled for a project whose group
 * holds two PSML documents.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EmbeddingJobsTest {

  private static final String RUN = Long.toString(System.nanoTime(), 36);

  private static final String PROJECT = "aitest" + RUN;

  private static final String ALPS = "Marmots whistle to warn each other when an eagle circles above the alpine meadow.";

  private static final String BREAD = "Knead the dough for ten minutes, then let it rise in a warm place for an hour.";

  @TempDir
  static Path temp;

  private static final LifeCycleListener LISTENER = new LifeCycleListener();

  private static ServletContext context;

  private static Document alps;

  private static Document bread;

  record Document(long uriid, String path, File file) {}

  private static long groupid;

  @BeforeAll
  static void start() throws IOException, SQLException, DatabaseException {
    Path config = temp.resolve("config");
    Files.createDirectories(config);
    try (var files = Files.list(Path.of("src/main/webapp/WEB-INF/config"))) {
      for (Path f : files.toList()) Files.copy(f, config.resolve(f.getFileName()));
    }
    Path documents = temp.resolve("documents");
    writeSettings(config, documents, "");
    context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
        new Class<?>[] { ServletContext.class },
        (p, m, a) -> m.getName().equals("getRealPath") ? config.toString() : null);
    LISTENER.contextInitialized(new ServletContextEvent(context));
    assertTrue(AIState.getInstance().isEmbeddingAvailable());
    // a group of the project, its folder and two PSML documents, with their files
    Database.open().close();
    groupid = insert("INSERT INTO groups (name, ownerdirectory) VALUES (?, ?) RETURNING groupid", PROJECT + "-team", PROJECT);
    String folder = "/ps/" + PROJECT + "/team/";
    long folderid = insert("INSERT INTO uri (scheme, path, folder) VALUES ('http', ?, true) RETURNING uriid", folder);
    insert("INSERT INTO groupuri (groupid, uriid) VALUES (?, ?) RETURNING groupuriid", groupid, folderid);
    alps = document(documents, folder + "alps.psml", "Alpine wildlife", "<para>" + ALPS
        + " Ibexes climb the steep rocks.</para></fragment><fragment id=\"2\"><para>Chamois graze on high slopes in summer.</para>");
    bread = document(documents, folder + "bread.psml", "Baking bread", "<para>" + BREAD + "</para>");
  }

  private static Document document(Path documents, String path, String title, String fragments)
      throws IOException, SQLException {
    long id = insert("INSERT INTO uri (scheme, path, folder, type, usertitle) VALUES ('http', ?, false, ?, ?) RETURNING uriid",
        path, "application/vnd.obvavik.psml+xml", title);
    Path file = documents.resolve(path.substring("/ps/".length()));
    Files.createDirectories(file.getParent());
    Files.writeString(file, "<document type=\"note\"><section id=\"content\"><fragment id=\"1\">" + fragments
        + "</fragment></section></document>");
    return new Document(id, path, file.toFile());
  }

  @AfterAll
  static void removeData() throws SQLException {
    try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(
        "DELETE FROM groupuri WHERE groupid = ?; DELETE FROM uri WHERE path LIKE ?; DELETE FROM groups WHERE groupid = ?")) {
      ps.setLong(1, groupid);
      ps.setString(2, "/ps/" + PROJECT + "/%");
      ps.setLong(3, groupid);
      ps.execute();
    }
  }

  @Test
  @Order(1)
  void bothDocumentsAreStoredUnderStableIdsWithTheirMetadata() throws InterruptedException {
    await(() -> entry(alps) != null && entry(bread) != null);
    assertEquals(ManifestStore.State.READY, entry(alps).state());
    assertEquals(ManifestStore.State.READY, entry(bread).state());
    List<EmbeddingMatch<TextSegment>> chunks = search(ALPS, 10, alps);
    assertEquals(2, chunks.size());
    for (EmbeddingMatch<TextSegment> chunk : chunks) {
      Metadata m = chunk.embedded().metadata();
      assertEquals(StableIds.toUUID(groupid, alps.uriid(), m.getString("fragment"), 0).toString(), chunk.embeddingId());
      assertEquals(alps.path(), m.getString("path"));
      assertEquals("Alpine wildlife", m.getString("doc_title"));
      assertEquals("note", m.getString("doc_type"));
      assertEquals(PROJECT + "-team", m.getString("group_name"));
      assertEquals((Long) alps.uriid(), m.getLong("uriid"));
      assertEquals((Integer) 0, m.getInteger("is_help"));
    }
    assertEquals(1, search(BREAD, 10, bread).size());
  }

  @Test
  @Order(2)
  void aDocumentWhoseFileIsGoneIsRemovedAndMarkedDeleted() throws InterruptedException {
    assertTrue(alps.file().delete());
    await(() -> entry(alps).state() == ManifestStore.State.DELETED);
    assertTrue(search(ALPS, 10, alps).isEmpty());
    assertEquals(ManifestStore.State.READY, entry(bread).state());
  }

  @Test
  @Order(3)
  void aDocumentDeletedFromTheDatabaseLeavesTheStoreAtTheNextScan() throws Exception {
    try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("DELETE FROM uri WHERE uriid = ?")) {
      ps.setLong(1, bread.uriid());
      ps.execute();
    }
    await(() -> entry(bread).state() == ManifestStore.State.DELETED);
    assertTrue(search(BREAD, 10, bread).isEmpty());
    assertTrue(bread.file().isFile());
  }

  @Test
  @Order(4)
  void shutdownStopsTheThreads() {
    LISTENER.contextDestroyed(new ServletContextEvent(context));
    assertFalse(Thread.getAllStackTraces().keySet().stream()
        .anyMatch(t -> t.getName().startsWith("ai-embedding") && t.isAlive()));
    assertFalse(AIState.getInstance().isEmbeddingAvailable());
  }

  @Test
  @Order(5)
  void aChunkThatFailsIsAnErrorOnTheManifest() throws IOException {
    writeSettings(temp.resolve("config"), temp.resolve("documents"), "model=" + FailingModel.class.getName());
    EmbeddingManager.newInstance(AIConfig.load(context));
    Files.writeString(alps.file().toPath(), "<document><fragment id=\"1\"><para>" + ALPS
        + "</para></fragment><fragment id=\"2\"><para>This one is unembeddable.</para></fragment></document>");
    PSMLDocumentReference doc = new PSMLDocumentReference(alps.path(), alps.uriid(), groupid, PROJECT + "-team",
        "Alpine wildlife", alps.file());
    new EmbeddingService().process(doc);
    assertEquals(ManifestStore.State.ERROR, entry(alps).state());
    assertEquals("Unable to process 1 of 2 chunks", entry(alps).message());
    assertEquals(1, store().search(EmbeddingSearchRequest.builder().queryEmbedding(Embedding.from(new float[] {1, 0}))
        .maxResults(10).build()).matches().size());
  }

  /**
   * A model that cannot embed a text saying "unembeddable", as a remote model refuses a chunk.
   */
  public static final class FailingModel implements EmbeddingModel {
    @Override
    public Response<List<Embedding>> embedAll(List<TextSegment> segments) {
      if (segments.stream().anyMatch(s -> s.text().contains("unembeddable"))) {
        throw new IllegalArgumentException("Input is too long");
      }
      return Response.from(segments.stream().map(s -> Embedding.from(new float[] {1, 0})).toList());
    }
  }

  private static void writeSettings(Path config, Path documents, String model) throws IOException {
    Files.writeString(config.resolve(AIConfig.FILENAME), "enabled=true\nprojects=" + PROJECT + "\nschedule=1\n" + model);
    Files.writeString(config.resolve("global.properties"), "\ndocumentFolder=" + documents.toString().replace('\\', '/'),
        StandardOpenOption.APPEND);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 240 && !condition.getAsBoolean(); i++) Thread.sleep(500);
    assertTrue(condition.getAsBoolean(), "timed out");
  }

  private static ManifestStore.Entry entry(Document doc) {
    return EmbeddingRuntime.getInstance().manifestStore().get(groupid + ":" + doc.uriid());
  }

  private static EmbeddingStore<TextSegment> store() {
    return EmbeddingRuntime.getInstance().manager().getEmbeddingStore(EmbeddingCollection.DOCUMENTS);
  }

  private static List<EmbeddingMatch<TextSegment>> search(String text, int max, Document doc) {
    Embedding query = EmbeddingRuntime.getInstance().manager().getEmbeddingModel().embed(text).content();
    return store().search(EmbeddingSearchRequest.builder().queryEmbedding(query).maxResults(max)
        .filter(doc == null ? null : new MetadataFilterBuilder("doc_key").isEqualTo(groupid + ":" + doc.uriid()))
        .build()).matches();
  }
}
