package com.obvavik.webhook.job;

import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.ehcache.Cache;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue for the webhook jobs.
 */
public final class JobsQueue implements UniversallyPrintable {

  private static final Logger LOGGER = LoggerFactory.getLogger(JobsQueue.class);

  /**
   * The queue cache for jobs.
   *
   */
  private final PersistentCache<Long, Job> jobsCache = PersistentCache.getInstance(
      CacheSpec.of("webhook-jobs", Long.class, Job.class, 100000L, 512L)
    );

  /**
   * The queue cache for jobs that have failed.
   *
   */
  private final PersistentCache<Long, Job> failedJobsCache = PersistentCache.getInstance(
      CacheSpec.of("webhook-failed-jobs", Long.class, Job.class, 100000L, 512L)
    );

  /**
   * The ID to assign to the next job
   */
  private final AtomicLong currentID;

  /**
   * A queue to manage the jobs entries
   */
  private final BlockingQueue<Long> queue = new LinkedBlockingQueue<>();

  /**
   * Creates a new JobsQueue and initialize defaults.
   */
  public JobsQueue() {
    // Compute starting ID from current entries
    long start = -1;
    // Start with jobs
    List<Long> l = new ArrayList<>();
    for (Cache.Entry<Long, Job> e : this.jobsCache.getCache()) {
      Long id = e.getKey();
      l.add(id);
      if (id > start) {
        start = id;
      }
    }
    // Failed job IDs count as well, so that a new job never takes the ID of a failed one
    for (Cache.Entry<Long, Job> e : this.failedJobsCache.getCache()) {
      long id = e.getKey();
      if (id > start) {
        start = id;
      }
    }
    this.currentID = new AtomicLong(start + 1);

    // Queue existing jobs in ID order
    if (!l.isEmpty()) {
      Collections.sort(l);
      this.queue.addAll(l);
    }
  }

  /**
   * Adds a new job to the queue.
   *
   * @param webhookId The webhook
   * @param events    The events
   *
   * @return the new queued job
   */
  public Job add(Long webhookId, List<String> events) {
    Job j = new Job(this.currentID.getAndIncrement(), webhookId, List.copyOf(events));
    this.jobsCache.put(j.getID(), j);
    if (!this.queue.offer(j.getID())) {
      LOGGER.warn("Failed to add job with ID {} to processing queue", j.getID());
    }
    return j;
  }

  /**
   * @param id The ID of the job
   *
   * @return Get the queued job with the specified ID
   */
  public @Nullable Job get(Long id) {
    return this.jobsCache.get(id);
  }

  /**
   * @param id The ID of the job
   *
   * @return Get the failed job with the specified ID
   */
  public @Nullable Job getFailed(Long id) {
    return this.failedJobsCache.get(id);
  }

  /**
   * Return the next job in the queue or null if no job is found within the specified period.
   * This method is blocking.
   *
   * @param timeout the timeout
   * @param unit the unit of the timeout
   *
   * @return The next job or null if none could be found
   */
  public @Nullable Job next(long timeout, TimeUnit unit) throws InterruptedException {
    Long id = this.queue.poll(timeout, unit);
    if (id != null) {
      Job j = this.jobsCache.getAndRemove(id);
      if (j != null) {
        return j;
      }
      // We've got an ID but for some reason it's not in the cache. So try again...
      return next(timeout, unit);

    }
    return null;
  }
  /**
   * Return the next job in the queue or null if no job is found.
   *
   * @return The next job or null if none could be found
   */
  public @Nullable Job next() {
    Long id = this.queue.poll();
    if (id != null) {
      Job j = this.jobsCache.getAndRemove(id);
      if (j != null) {
        return j;
      }
      // We've got an ID but for some reason it's not in the cache. So try again...
      return next();
    }
    return null;
  }

  /**
   * @return The full list of all events IDs for all queued jobs.
   */
  public Set<String> getAllEventIDs() {
    Set<String> l = new HashSet<>();
    // Active jobs
    for (Cache.Entry<Long, Job> e : this.jobsCache.getCache()) {
      l.addAll(e.getValue().getEvents());
    }
    // ... and failed ones
    for (Cache.Entry<Long, Job> e : this.failedJobsCache.getCache()) {
      l.addAll(e.getValue().getEvents());
    }
    return l;
  }

  /**
   * Mark a job as failed and store it in the failed jobs cache.
   *
   * @param job The job that failed
   */
  public void addFailed(Job job) {
    Job j = job.increaseRetries();
    this.failedJobsCache.put(j.getID(), j);
  }

  /**
   * @return The IDs of all failed jobs, sorted in ascending order.
   */
  public List<Long> getFailedJobIDs() {
    ArrayList<Long> l = new ArrayList<>();
    for (Cache.Entry<Long, Job> e : this.failedJobsCache.getCache()) {
      l.add(e.getKey());
    }
    Collections.sort(l);
    return l;
  }

  /**
   * Remove the failed job with the specified ID.
   *
   * @param id The ID of the job to remove
   */
  public void removeFailed(Long id) {
    this.failedJobsCache.remove(id);
  }

  /**
   * Move the failed job with the specified ID back to the active queue.
   *
   * @param id The ID of the job to requeue
   */
  public void requeueFailed(Long id) {
    Job j = this.failedJobsCache.getAndRemove(id);
    if (j != null) {
      this.jobsCache.put(j.getID(), j);
      if (!this.queue.offer(j.getID())) {
        LOGGER.warn("Failed to requeue job with ID {} to processing queue", j.getID());
      }
    }
  }

  /**
   * @return The number of queued jobs
   */
  public long getJobsCount() {
    return this.jobsCache.entryCount();
  }

  /**
   * @return The number of failed jobs waiting to be managed
   */
  public long getFailedJobsCount() {
    return this.failedJobsCache.entryCount();
  }

  /**
   * @return The number of elements in the actual queue of jobs to process
   */
  public long getQueuedCount() {
    return this.queue.size();
  }

  /**
   * Clear the processing queue.
   */
  public void close() {
    this.queue.clear();
  }

  // Override from UniversallyPrintable

  @Override
  public void print(OutputPrinter out) {
    out.startObject("jobs");
      out.startObject("queued");
        out.field("count" ,this.jobsCache.entryCount());
        out.field("queue-size" ,this.queue.size());
        out.startCollection("objects", OutputPrinter.CollectionOption.JSON_ONLY);
          for (Cache.Entry<Long, Job> e : this.jobsCache.getCache()) {
            e.getValue().print(out);
          }
        out.endCollection();
      out.endObject();
      out.startObject("queued-failed");
        out.field("count" ,this.failedJobsCache.entryCount());
        out.startCollection("objects", OutputPrinter.CollectionOption.JSON_ONLY);
          for (Cache.Entry<Long, Job> e : this.failedJobsCache.getCache()) {
            e.getValue().print(out);
          }
        out.endCollection();
      out.endObject();
    out.endObject();
  }

}
