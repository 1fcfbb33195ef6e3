package com.obvavik.webhook.event;

import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.job.JobsQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains events from the store in batches and, for each current webhook, adds jobs of event IDs
 * whose summed size stays within requestSizeBytes.
 */
public final class EventsThread implements Runnable {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EventsThread.class);

  /**
   * The default maximum length of the events payload
   */
  public static final int DEFAULT_MAX_REQUEST_SIZE = 1400; // Slightly less than 1.5 KB

  /**
   * The default interval in seconds to wait for new events
   */
  public static final int DEFAULT_REQUEST_INTERVAL_SECONDS = 5;

  /**
   * Flag to indicate the thread should stop.
   */
  private static volatile boolean shouldStop = false;

  /**
   * These settings are static and shared by every instance. Changes take effect at the next poll
   * or batch.
   */
  private static volatile int requestIntervalSeconds = DEFAULT_REQUEST_INTERVAL_SECONDS;

  private static volatile long requestSizeBytes = DEFAULT_MAX_REQUEST_SIZE;

  /**
   * The store for new events.
   */
  private final EventsStore store;

  /**
   * The queue for the jobs to process
   */
  private final JobsQueue queue;

  public EventsThread(EventsStore store, JobsQueue queue) {
    this.store = store;
    this.queue = queue;
  }

  public static void setRequestIntervalSeconds(int requestIntervalSeconds) {
    EventsThread.requestIntervalSeconds = requestIntervalSeconds;
  }

  public static void setRequestSizeBytes(long requestSizeBytes) {
    EventsThread.requestSizeBytes = requestSizeBytes;
  }

  @Override
  public void run() {
    LOGGER.info("EventsThread started");
    // Both the stop flag and the interrupt status are checked once per pass.
    while (!shouldStop && !Thread.currentThread().isInterrupted()) {
      try {
        // Process new events: add to webhooks queue
        processEvents();
        
        // Update last processed timestamp
        store.setLastProcessedTimestamp(System.currentTimeMillis());
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        LOGGER.info("EventsThread interrupted, shutting down gracefully");
        break;
      } catch (Exception ex) {
        LOGGER.error("Unexpected error in webhook event thread", ex);
      }
    }
    LOGGER.info("EventsThread stopped");
  }
  
  /**
   * Takes events from the store's queue and adds them to the jobs queue
   * for all active webhooks.
   *
   * @throws InterruptedException if interrupted
   */
  private void processEvents() throws InterruptedException {
    List<Event> events = new ArrayList<>();

    // Waiting at most the interval lets the loop re-check shouldStop even when no events arrive.
    Event firstEvent = this.store.poll(requestIntervalSeconds, TimeUnit.SECONDS);
    if (firstEvent == null)
      // No events available
      return;

    // Collect events from the queue
    Event event;
    events.add(firstEvent);
    // After the first event, the loop keeps draining while events arrive within 100 ms of each
    // other, up to 1000 per batch.
    while ((event = this.store.poll(100, TimeUnit.MILLISECONDS)) != null) {
      events.add(event);
      if (events.size() >= 1000) break;
    }

    // Load all active webhooks
    Collection<Webhook> webhooks = listActiveWebhooks();
    // These events have been taken off the queue, so they are offered again, after one interval
    // so that they are not polled straight back. They are not marked queued.
    if (webhooks.isEmpty()) {
      LOGGER.debug("No active webhooks found, requeueing {} events", events.size());
      for (Event e : events) this.store.add(e);
      TimeUnit.SECONDS.sleep(requestIntervalSeconds);
      return;
    }

    // Create a processing job for each webhook
    for (Webhook webhook : webhooks) {
      // Throwing here skips the marking below, so a partly dispatched batch is never marked
      // queued.
      if (shouldStop || Thread.currentThread().isInterrupted())
        throw new InterruptedException("Stopped during webhook processing");

      processBatch(webhook, events);
    }

    // After all jobs for this batch of events have run then the events can be marked as queued.
    for (Event e : events) {
      // Events are marked only after jobs were added for every webhook.
      this.store.markEventQueued(e.getID());
    }
  }


  /**
   * Stops the thread.
   */
  public static void stop() {
    shouldStop = true;
  }

  /**
   * Lists all current webhooks.
   *
   * @return the current webhooks, or an empty list if they could not be loaded
   */
  private Collection<Webhook> listActiveWebhooks() {
    try (Database db = Database.open()) {
      return WebhookQuery.listCurrentWebhooks(db);
    } catch (OpenDatabaseException | QueryFailedException ex) {
      LOGGER.error("Failed to load webhooks", ex);
      return List.of();
    }
  }

  /**
   * Processes a batch of events for a given webhook and adds job to appropriate queue.
   *
   * @param webhook The webhook to process for
   * @param events The list of events
   *
   */
  private void processBatch(Webhook webhook, List<Event> events) {

    long currentSize = 0;

    List<String> batch = new ArrayList<>();

    for (Event event : events) {

      // Check the filter for this webhook.
      if (!shouldIncludeEvent(webhook, event)) continue;

      int eventSize = event.getBytes(webhook);
      // An event is never split, and an oversized event still gets its own batch because of the
      // isEmpty check. With a limit of 1400 and three 600-byte events, the jobs are [600, 600] and
      // then [600].
      if (currentSize + eventSize > requestSizeBytes && !batch.isEmpty()) {
        // adding that event would exceed the maximum size and the batch is not empty
        // so we add the batch to the jobs queue before adding the event.
        this.queue.add(webhook.getId(), List.copyOf(batch));
        batch.clear();
        currentSize = 0;
      }
      // add the event to the current batch
      batch.add(event.getID());
      // update the current size of the batch.
      currentSize += eventSize;
    }

    // The final batch is passed as is, since it is not reused after this point.
    if (!batch.isEmpty())
      this.queue.add(webhook.getId(), batch);

  }

  /**
   * Check whether the event should be included for that webhook, based on event type and event group.
   *
   * @param webhook  The webhook
   * @param event    The event
   *
   * @return true if the event should be included for the webhook.
   */
  private boolean shouldIncludeEvent(Webhook webhook, Event event) {
    if (!webhook.includeEvent(event.getEventType())) return false;
    Collection<Event.EventGroup> eventGroups = event.getEventGroups();
    // Events without groups reach only webhooks for which getServer() is true.
    if (eventGroups == null || eventGroups.isEmpty())
      return webhook.getServer();
    for (Event.EventGroup eventGroup : eventGroups) {
      if (webhook.includeGroup(eventGroup.name())) return true;
    }
    return false;
  }

}
