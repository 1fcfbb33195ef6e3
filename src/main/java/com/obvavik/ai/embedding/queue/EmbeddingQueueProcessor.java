package com.obvavik.ai.embedding.queue;

import com.obvavik.ai.embedding.Embeddable;
import com.obvavik.ai.embedding.EmbeddingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The queue of documents to embed, and the threads that take them one by one to the
 * {@link EmbeddingService}. A document already waiting is not queued twice.
 */
public final class EmbeddingQueueProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddingQueueProcessor.class);

  private static final EmbeddingQueueProcessor INSTANCE = new EmbeddingQueueProcessor();

  private final BlockingQueue<Embeddable> queue = new LinkedBlockingQueue<>();

  /** The keys of the documents waiting in the queue. */
  private final Set<String> waiting = ConcurrentHashMap.newKeySet();

  private final List<Thread> threads = new ArrayList<>();

  private final EmbeddingService service = new EmbeddingService();

  private EmbeddingQueueProcessor() {}

  public static EmbeddingQueueProcessor getInstance() {
    return INSTANCE;
  }

  /**
   * Starts the threads, unless they run already.
   *
   * @param count the number of threads
   */
  public synchronized void start(int count) {
    if (!this.threads.isEmpty()) return;
    for (int i = 0; i < Math.max(1, count); i++) {
      this.threads.add(Thread.ofPlatform().name("ai-embedding-" + i).daemon().start(this::run));
    }
  }

  /**
   * @param doc a document to embed (or remove from the store)
   */
  public void enqueue(Embeddable doc) {
    if (this.waiting.add(doc.getKey())) this.queue.add(doc);
  }

  /**
   * Stops the threads, interrupting the document being embedded, and empties the queue.
   */
  public synchronized void shutdown() {
    for (Thread thread : this.threads) thread.interrupt();
    for (Thread thread : this.threads) {
      try {
        thread.join(30_000);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    this.threads.clear();
    this.queue.clear();
    this.waiting.clear();
  }

  private void run() {
    while (!Thread.currentThread().isInterrupted()) {
      try {
        Embeddable doc = this.queue.take();
        this.waiting.remove(doc.getKey());
        this.service.process(doc);
      } catch (InterruptedException ex) {
        return;
      } catch (RuntimeException ex) {
        LOGGER.error("Unable to process document", ex);
      }
    }
  }
}
