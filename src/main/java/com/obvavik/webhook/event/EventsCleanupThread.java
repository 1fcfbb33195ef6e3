package com.obvavik.webhook.event;

import com.obvavik.webhook.job.JobsQueue;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that removes events from the store that are no longer
 * referenced by any jobs in the queue.
 */
public final class EventsCleanupThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(EventsCleanupThread.class);

  private final EventsStore store;
  private final JobsQueue queue;

  public EventsCleanupThread(EventsStore store, JobsQueue queue) {
    this.store = store;
    this.queue = queue;
  }

  @Override
  public void run() {
    try {
      LOGGER.debug("Starting event cleanup cycle");

      // Get the last processed timestamp
      Long lastProcessed = this.store.getLastProcessedTimestamp();
      // Until a processed timestamp exists, no events are removed in this cycle.
      if (lastProcessed == null) {
        LOGGER.debug("No last processed timestamp available - skipping cleanup");
        return;
      }

      // Get all event IDs currently referenced by jobs in the queue
      Set<String> activeEventIds = this.queue.getAllEventIDs();
      LOGGER.debug("Found {} active event IDs in job queue", activeEventIds.size());

      // Remove events not in the active set, relative to the last processed timestamp
      int removedCount = this.store.removeEventsExcept(activeEventIds, lastProcessed);
      LOGGER.debug("Event cleanup completed: removed {} events", removedCount);
    } catch (Exception ex) {
      LOGGER.error("Event cleanup failed", ex);
    }
  }
}
