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
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that manages failed webhook jobs with exponentially increasing retry intervals.
 *
 * <p>This thread monitors the failed jobs queue and re-attempts to post failed events
 * to webhooks. It uses an exponential backoff strategy where successive failed attempts
 * wait progressively longer times before retrying (2^n &times; 10 seconds, where n is the retry count).
 *
 * <p>The thread handles various scenarios:
 * <ul>
 *   <li>Successful retries - Remove from queue and reset webhook to ACTIVE status</li>
 *   <li>Missing events - Mark webhook as ERROR and remove job</li>
 *   <li>Failed retries - Reschedule with exponential backoff or mark webhook unreachable if max retries reached</li>
 *   <li>Non-existent webhooks - Clean up orphaned jobs</li>
 * </ul>
 *
 */
public class FailedJobsThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(FailedJobsThread.class);
  
  /**
   * This is also the longest sleep, so new failed jobs are picked up within 10 seconds.
   */
  private static final long CHECK_INTERVAL_SECONDS = 10;

  private static volatile boolean shouldStop = false;
  
  /**
   * This is static and shared by all instances. The current value is read when each failed post is
   * handled.
   */
  private static int maxRetries = 12;

  /** The queue for failed jobs */
  private final JobsQueue queue;

  /** The store for events */
  private final EventsStore eventsStore;

  /** Used to post the events to webhooks */
  private final JobPoster poster;

  /** Schedule of retries, ordered by retry time */
  private final PriorityQueue<ScheduledJob> retrySchedule;
  
  /** Map of job IDs to their scheduled retry times for quick lookups */
  private final Map<Long, ScheduledJob> scheduledJobs;

  public FailedJobsThread(JobsQueue q, EventsStore eventsStore) {
    this.queue = q;
    this.eventsStore = eventsStore;
    this.poster = new JobPoster();
    // Jobs are ordered earliest retryTime first. PriorityQueue is not thread-safe, so every access
    // synchronizes on retrySchedule.
    this.retrySchedule = new PriorityQueue<>(Comparator.comparingLong(sj -> sj.retryTime));
    // Holds the IDs currently in retrySchedule so that refreshRetrySchedule does not schedule a
    // job twice.
    this.scheduledJobs = new ConcurrentHashMap<>();

    // Initialize retry schedule with current failed jobs
    initializeRetrySchedule();
  }

  /**
   * Set the maximum number of retries for a failed event after which the webhook is marked as unreachable.
   *
   * @param maxRetries    the maximum number of retries
   */
  public static void setMaxRetries(int maxRetries) {
    FailedJobsThread.maxRetries = maxRetries;
  }

  @Override
  public void run() {
    LOGGER.info("Webhook failed jobs retry thread started");

    while (!shouldStop) {
      try {
        long now = System.currentTimeMillis();

        // Process jobs that are due for retry
        List<ScheduledJob> jobsToRetry = new ArrayList<>();
        synchronized (retrySchedule) {
          // Collect jobs that are due for retry
          while (!retrySchedule.isEmpty() && retrySchedule.peek().retryTime <= now) {
            ScheduledJob scheduled = retrySchedule.poll();
            jobsToRetry.add(scheduled);
            // Dropping the ID here means a job that processJob does not reschedule or remove is
            // scheduled again by the refresh below.
            scheduledJobs.remove(scheduled.jobId);
          }
        }

        // Process each job outside of synchronized block
        for (ScheduledJob scheduled : jobsToRetry) {
          // Get the failed job
          Job job = this.queue.getFailed(scheduled.jobId);
          // The job is fetched before this check, so stopping discards the remaining due jobs for
          // this pass only. They are rescheduled on the next construction.
          if (shouldStop)
            break;
          if (job != null) {
            // Process the job (post, handle success/failure, reschedule if needed)
            processJob(job);
          } else {
            LOGGER.debug("Webhook failed job {} no longer exists, skipping", scheduled.jobId);
          }
        }

        // Refresh retry schedule with any new failed jobs
        refreshRetrySchedule();

        // Sleep until next retry is due or interrupt
        long sleepTime = calculateSleepTime(now);
        // A zero or negative time means a retry is already due, so the loop runs again without
        // sleeping.
        if (sleepTime > 0 && !shouldStop)
          TimeUnit.MILLISECONDS.sleep(sleepTime);

      } catch (InterruptedException ex) {
        if (!shouldStop) {
            LOGGER.warn("Webhook failed jobs thread interrupted unexpectedly");
        }
        Thread.currentThread().interrupt();
        break;
      } catch (Exception ex) {
        LOGGER.error("Webhook failed job thread error", ex);
        // Sleep a bit before retrying to avoid tight error loops
        try {
          // This pause keeps a repeating failure from spinning the loop.
          TimeUnit.SECONDS.sleep(5);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }

    LOGGER.info("Webhook failed jobs retry thread stopped");
  }

  /**
   * Stops the thread.
   */
  public static void stop() {
    shouldStop = true;
  }

  /**
   * Initializes the retry schedule with all failed jobs in the queue.
   */
  private void initializeRetrySchedule() {
    List<Long> jobIDs = this.queue.getFailedJobIDs();
    LOGGER.info("Initializing webhook retry schedule with {} failed jobs", jobIDs.size());
    
    for (Long id : jobIDs) {
      Job job = this.queue.getFailed(id);
      if (job != null) {
        scheduleJob(job);
      }
    }
  }

  /**
   * Refreshes the retry schedule with any new failed jobs.
   */
  private void refreshRetrySchedule() {
    List<Long> failedJobIDs = this.queue.getFailedJobIDs();
    
    for (Long id : failedJobIDs) {
      if (!scheduledJobs.containsKey(id)) {
        Job job = this.queue.getFailed(id);
        if (job != null)
          scheduleJob(job);
      }
    }
  }

  /**
   * Schedules a job for retry based on its retry time.
   *
   * @param job the job to schedule
   */
  private void scheduleJob(Job job) {
    // A job that has never been retried has retryDateTime -1, so it is due at once.
    ScheduledJob scheduled = new ScheduledJob(job.getID(), job.getRetryDateTime());
    synchronized (retrySchedule) {
      retrySchedule.offer(scheduled);
      scheduledJobs.put(job.getID(), scheduled);
    }
    LOGGER.debug("Scheduled webhook job {} for retry at {}", job.getID(), new Date(job.getRetryDateTime()));
  }

  /**
   * Calculates the time to sleep until the next retry is due.
   *
   * @param now the current time in milliseconds
   *
   * @return milliseconds to sleep, zero or negative if a retry is already due
   */
  private long calculateSleepTime(long now) {
    synchronized (retrySchedule) {
      if (retrySchedule.isEmpty()) {
        // No jobs scheduled, wait for configured check interval
        return TimeUnit.SECONDS.toMillis(CHECK_INTERVAL_SECONDS);
      }
      
      long nextRetryTime = retrySchedule.peek().retryTime;
      // For example, a retry due in 3 s gives 3000 ms, while one due in 60 s is capped at 10000
      // ms.
      long timeUntilNext = nextRetryTime - now;
      
      // Return time until next retry, but check at least every CHECK_INTERVAL_SECONDS
      return Math.min(timeUntilNext, TimeUnit.SECONDS.toMillis(CHECK_INTERVAL_SECONDS));
    }
  }

  /**
   * Processes a single failed job - attempts to post and handles success/failure.
   *
   * @param job the job to process
   */
  private void processJob(Job job) {
    try (Database db = Database.open()) {
      // Acquire a transaction
      Transaction tr = new Transaction(db);
      // Webhook status changes are committed through this transaction. The early exits abort it.
      tr.begin();

      // Get the webhook from the database
      Webhook webhook;
      try {
        webhook = WebhookQuery.getWebhook(db, job.getWebhookID());
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load webhook with ID {}", job.getWebhookID(), ex);
        tr.abort();
        // Reschedule for retry
        scheduleJob(job);
        return;
      }

      if (webhook == null) {
        // The webhook was deleted, delete the failed job
        LOGGER.warn("Webhook with ID {} no longer exists, removing failed job", job.getWebhookID());
        this.queue.removeFailed(job.getID());
        tr.abort();
        return;
      }

      // Skip if webhook status is disabled, pending or unreachable
      Webhook.Status status = webhook.getStatus();
      if (status == Webhook.Status.PENDING || status == Webhook.Status.DISABLED || status == Webhook.Status.UNREACHABLE) {
        LOGGER.info("Removing failed job for webhook {} with status {}", job.getWebhookID(), status);
        this.queue.removeFailed(job.getID());
        tr.abort();
        return;
      }

      // Retrieve Event objects from the cache
      Collection<Event> events = new ArrayList<>();

      boolean missingEvents = false;
      // The loop continues after a miss so that every missing event ID is logged.
      for (String eventID : job.getEvents()) {

        Event event = this.eventsStore.get(eventID);
        if (event == null) {
          LOGGER.error("Failed to load event with ID {} from cache for webhook {} with URL {}",
              eventID, webhook.getId(), webhook.getURL());
          webhook.setStatus(Webhook.Status.ERROR);
          missingEvents = true;
        } else {
          events.add(event);
        }
      }

      if (missingEvents) {
        // If any event is missing, remove the failed job entirely
        LOGGER.warn("Removing failed webhook job {} due to missing events", job.getID());
        this.queue.removeFailed(job.getID());
        try {
          tr.commit();
        } catch (CommitTransactionException ex) {
          LOGGER.error("Failed to commit transaction", ex);
        }
        return;
      }

      // Attempt to post the job
      boolean success = this.poster.post(webhook, events);

      if (!success) {
        // Check if we've exceeded max retries
        if (job.getRetryCount() >= maxRetries) {
          LOGGER.warn("Job {} exceeded max retries ({}), marking webhook {} as unreachable",
              job.getID(), maxRetries, webhook.getId());
          webhook.setStatus(Webhook.Status.UNREACHABLE);
          this.queue.removeFailed(job.getID());
        } else {
          // Reschedule with exponential backoff
          LOGGER.debug("Job {} failed (retry {}/{}), rescheduling", job.getID(), job.getRetryCount(), maxRetries);
          webhook.setStatus(Webhook.Status.WARNING);
          this.queue.addFailed(job);
          // Reschedule the job
          Job updatedJob = this.queue.getFailed(job.getID());
          if (updatedJob != null) {
            scheduleJob(updatedJob);
          }
        }
      } else {
        // Successfully posted - remove from queue and update webhook status
        LOGGER.info("Webhook job {} successfully processed after {} retries", job.getID(), job.getRetryCount());
        this.queue.removeFailed(job.getID());

        // Reset webhook status, unless the post found it gone (3xx or 410)
        if (webhook.getStatus() != Webhook.Status.UNREACHABLE) webhook.setStatus(Webhook.Status.ACTIVE);
      }

      try {
        tr.commit();
      } catch (CommitTransactionException ex) {
        LOGGER.error("Failed to commit transaction", ex);
      }
    } catch (DatabaseException ex) {
      // The job keeps its current retry time and is scheduled again.
      LOGGER.error("Failed to open database", ex);
      // Reschedule for retry
      scheduleJob(job);
    }
  }

  /**
   * Internal class to track scheduled jobs in the retry schedule.
   */
  private static class ScheduledJob {
    /**
     * This is boxed to match the Long keys of scheduledJobs.
     */
    final Long jobId;
    final long retryTime;

    ScheduledJob(Long jobId, long retryTime) {
      this.jobId = jobId;
      this.retryTime = retryTime;
    }
  }

}
