package com.obvavik.ai;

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
import com.obvavik.common.properties.Settings;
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
import java.sql.Connection;
import java.sql.DriverManager;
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
  static void start() throws IOException, SQLException {
    Path config = temp.resolve("config");
    Files.createDirectories(config);
    try (var files = Files.list(Path.of("001_obvavik/src/main/webapp/WEB-INF/config"))) {
      for (Path f : files.toList()) Files.copy(f, config.resolve(f.getFileName()));
    }
    Path documents = temp.resolve("documents");
    writeSettings(config, documents, "");
    Settings.setConfigFolder(config.toFile());
    // TODO data
    context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
        new Class<?>[] { ServletContext.class },
        (p, m, a) -> m.getName().equals("getRealPath") ? config.toString() : null);
    LISTENER.contextInitialized(new ServletContextEvent(context));
  }

  private static void writeSettings(Path config, Path documents, String model) throws IOException {
    Files.writeString(config.resolve(AIConfig.FILENAME), "enabled=true\nprojects=" + PROJECT
        + "\ndocumentFolder=" + documents.toString().replace('\\', '/') + "\nschedule=1\n" + model);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 240 && !condition.getAsBoolean(); i++) Thread.sleep(500);
    assertTrue(condition.getAsBoolean(), "timed out");
  }

  private static ManifestStore.@org.jspecify.annotations.Nullable Entry entry(Document doc) {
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
