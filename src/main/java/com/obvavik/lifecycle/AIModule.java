/*
 * Lifecycle task named "ai". On init it loads the AI configuration from the servlet context,
 * creates the embedding manager from it and runs the embedding configuration load hook. On stop it
 * shuts down the embedding scheduler, the queue processor and the Qdrant manager in that order,
 * logging before and after.
 */
package com.obvavik.lifecycle;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.embedding.EmbeddingConfigurationLifecycle;
import com.obvavik.ai.embedding.EmbeddingManager;
import com.obvavik.ai.embedding.qdrant.QdrantManager;
import com.obvavik.ai.embedding.queue.EmbeddingQueueProcessor;
import com.obvavik.ai.embedding.queue.EmbeddingScheduler;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initialise the embedding model and queues.
 */
public final class AIModule implements LifeCycleTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(AIModule.class);

  @Override
  public String name() {
    return "ai";
  }

  @Override
  public void init(ServletContext context) {
    AIConfig config = AIConfig.load(context);
    EmbeddingManager.newInstance(config);
    EmbeddingConfigurationLifecycle.onLoad(config);
  }

  @Override
  public void stop(ServletContext context) {
    LOGGER.info("Stopping embedding scheduler and processor");
    // The scheduler is stopped before the queue processor and the Qdrant manager.
    EmbeddingScheduler.shutdownInstance();
    EmbeddingQueueProcessor.getInstance().shutdown();
    QdrantManager.shutdown();
    LOGGER.info("Embedding threads stopped");
  }

}
