package com.obvavik.ai.embedding.queue;

import com.obvavik.ai.embedding.Embeddable;
import com.obvavik.ai.embedding.EmbeddableScanner;
import com.obvavik.ai.embedding.EmbeddingException;
import com.obvavik.ai.embedding.EmbeddingRuntime;
import com.obvavik.ai.embedding.store.ManifestStore;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the documents at start and then at a fixed interval, and queues those that are new or
 * changed since the manifest last saw them.
 */
public final class EmbeddingScheduler {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingScheduler.class);

  private static @Nullable EmbeddingScheduler instance;

  private final ScheduledExecutorService executor =
      Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().name("ai-embedding-scheduler").daemon().factory());

  private final EmbeddableScanner<?> scanner;

  private EmbeddingScheduler(EmbeddableScanner<?> scanner) {
    this.scanner = scanner;
  }

  /**
   * Starts the scheduler, in place of the running one.
   *
   * @param scanner finds the documents
   * @param seconds the seconds between two scans
   */
  public static synchronized void startInstance(EmbeddableScanner<?> scanner, long seconds) {
    shutdownInstance();
    EmbeddingScheduler scheduler = new EmbeddingScheduler(scanner);
    scheduler.executor.scheduleWithFixedDelay(scheduler::scan, 0, seconds, TimeUnit.SECONDS);
    instance = scheduler;
  }

  /**
   * Stops the scheduler, if it runs.
   */
  public static synchronized void shutdownInstance() {
    EmbeddingScheduler scheduler = instance;
    if (scheduler == null) return;
    scheduler.executor.shutdownNow();
    try {
      scheduler.executor.awaitTermination(30, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    instance = null;
  }

  private void scan() {
    try {
      ManifestStore manifest = EmbeddingRuntime.getInstance().manifestStore();
      int queued = 0;
      for (Embeddable doc : this.scanner.scan()) {
        ManifestStore.Entry entry = manifest.get(doc.getKey());
        if (entry == null || !entry.modified().equals(doc.getLastModified())) {
          EmbeddingQueueProcessor.getInstance().enqueue(doc);
          queued++;
        }
      }
      LOGGER.debug("Queued {} documents to embed", queued);
    } catch (EmbeddingException | RuntimeException ex) {
      // caught, or the executor would stop scheduling
      LOGGER.error("Unable to scan documents to embed", ex);
    }
  }
}
