package com.obvavik.webhook.job;

import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.EventsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that propagates the next jobs to the webhooks.
 *
 */
public final class JobsThread implements Runnable {

  /**
   * If false, the thread has been requested to stop.
   */
  private static volatile boolean running = true;

  private static final Logger LOGGER = LoggerFactory.getLogger(JobsThread.class);

  /***
   * The jobs queue
   */
  private final JobsQueue queue;

  /**
   * The events
   */
  private final EventsStore eventsStore;

  /**
   * The poster
   */
  private final JobPoster poster;

  /**
   * Create a new thread for processing jobs
   *
   * @param jobs        The jobs queue
   * @param eventsStore The events store
   */
  public JobsThread(JobsQueue jobs, EventsStore eventsStore) {
    this.queue = jobs;
    this.eventsStore = eventsStore;
    this.poster = new JobPoster();
  }

  @Override
  public void run() {
    while (running) {
      try {
        Job job = this.queue.next(5, TimeUnit.SECONDS);
        if (job != null) {
          processJob(job);
        }
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        break;
      } catch (Exception ex) {
        LOGGER.error("Error processing jobs", ex);
      }
    }
  }

  /**
   * Stop the thread
   */
  public static void stop() {
    running = false;
  }

  /**
   * Process the next triggered webhook job.
   *
   * @param job The job
   */
  private void processJob(Job job) {
    Database db;
    Transaction tr;
    try {
      db = Database.open();
      tr = new Transaction(db);
      try {
        tr.begin();
      } catch (DatabaseException ex) {
        db.close();
        throw ex;
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to open database", ex);
      // Marked failed, so that it is posted again later
      this.queue.addFailed(job);
      return;
    }

    try (db) {
    Webhook webhook;
    try {
      webhook = WebhookQuery.getWebhook(db, job.getWebhookID());
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load webhook with ID {}", job.getWebhookID(), ex);
      tr.abort();
      this.queue.addFailed(job);
      return;
    }

    // If we cannot get the webhook, report it and move on
    if (webhook == null) {
      LOGGER.warn("Failed to load webhook with ID {}", job.getWebhookID());
      tr.abort();
      return;
    }

    // Ignore if the webhook is inactive
    Webhook.Status status = webhook.getStatus();
    if (status == Webhook.Status.PENDING || status == Webhook.Status.DISABLED || status == Webhook.Status.UNREACHABLE) {
      LOGGER.info("Ignoring webhook with ID {} and status {}", job.getWebhookID(), webhook.getStatus());
      tr.abort();
      return;
    }

    // Get events and as usual, if we cannot load one, report it and move on
    List<Event> events = new ArrayList<>();
    for (String eid : job.getEvents()) {
      Event e = this.eventsStore.get(eid);
      if (e == null) {
        LOGGER.error("Failed to load event with ID {} from cache for webhook {} with URL {}", eid, webhook.getId(), webhook.getURL());
        webhook.setStatus(Webhook.Status.ERROR); // Ensure that webhook is flagged
      } else {
        events.add(e);
      }
    }
    if (events.isEmpty()) {
      LOGGER.error("Ignoring job {} without events for webhook {}", job.getID(), webhook.getId());
      tr.abort();
      return;
    }

    LOGGER.debug("Found new job for webhook {} with {} events", webhook.getId(), events.size());

    // Now try to send the events to the webhook
    if (!this.poster.post(webhook, events)) {
      webhook.setStatus(Webhook.Status.WARNING);
      this.queue.addFailed(job);
    }

    // Commit database updates
    try {
      tr.commit();
    } catch (CommitTransactionException ex) {
      LOGGER.error("Failed to commit transaction", ex);
    }
  }
  }
}
