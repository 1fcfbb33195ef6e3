package com.obvavik.webhook.event;

import com.obvavik.base.cache.CacheSpec;
import com.obvavik.base.cache.PersistentCache;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ehcache.Cache;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The store for events, loads and saves events to the disk.
 */
public final class EventsStore implements UniversallyPrintable {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EventsStore.class);

  /**
   * The in-memory queue of events to process
   */
  private final BlockingQueue<Event> eventQueue;

  /**
   * Cache of Event objects; this is thread-safe
   */
  private final PersistentCache<String, Event> cache;

  /**
   * Thread-safe set of IDs of queued events
   */
  private final Set<String> queuedEventIds = ConcurrentHashMap.newKeySet();

  /**
   * Not final because setFilters swaps in a whole new set. An empty set includes no event type.
   */
  private Set<String> eventFilters = ConcurrentHashMap.newKeySet();

  /**
   * Stays null until the events thread finishes its first pass.
   */
  private @Nullable Long lastProcessedTimestamp = null;

  /**
   * Every cached event is queued again on construction. queuedEventIds starts empty, so events
   * that were already handed to jobs before a restart are processed again.
   */
  public EventsStore() {
    // Create the main queue
    this.eventQueue =  new LinkedBlockingQueue<>();

    // Create the first-level cache
    this.cache = PersistentCache.getInstance(CacheSpec.of("webhook-events", String.class, Event.class, 100000, 1024));

    // Restore any unprocessed events from cache to queue
    restoreUnprocessedEvents();
  }

  /**
   * Restores events from the event cache and re-adds them to the in-memory processing queue.
   *
   * <p>This method is called during store initialization to recover any events that were persisted
   * to the event cache (potentially from a previous session) but have not yet been processed.
   * Each entry is offered to {@code eventQueue}; if the offer fails a
   * warning is logged and the event remains in cache.
   */
  private void restoreUnprocessedEvents() {
    int restored = 0;

    // The LinkedBlockingQueue is created without a bound, so offer only fails once it holds
    // Integer.MAX_VALUE events.
    for (Cache.Entry<String, Event> entry : this.cache.getCache()) {
      Event event = entry.getValue();
      if (this.eventQueue.offer(event)) {
        restored++;
      } else {
        LOGGER.warn("Failed to restore event with ID {} to processing queue",
            event.getID());
      }
    }

    if (restored > 0) {
      LOGGER.info("Restored {} events from cache", restored);
    }
  }

  /**
   * @param type the event type
   *
   * @return <code>true</code> if the event should be included; <code>false</code> otherwise
   */
  public boolean includeEvent(@Nullable String type) {
    if (type == null) return false;
    // "*.*" matches every non-null type, so the loop is skipped.
    if (this.eventFilters.contains("*.*")) return true;
    for (String supported : this.eventFilters) {
      if (supported.equals(type)) return true;
      // The prefix keeps the dot. For example, "uri.*" gives "uri.", which matches "uri.modified"
      // but not "uripath".
      if (supported.endsWith(".*") && type.startsWith(supported.substring(0, supported.length() - 1))) return true;
    }
    return false;
  }

  /**
   * @param type the event type
   *
   * @return <code>true</code> if the event should be excluded; <code>false</code> otherwise
   */
  public boolean excludeEvent(@Nullable String type) {
    return !includeEvent(type);
  }

  public void addFilters(Collection<String> filters) {
    // An empty collection means "all events". Filters only accumulate here, and nothing already
    // present is removed.
    if (filters.isEmpty()) {
      this.eventFilters.add("*.*");
    } else {
      this.eventFilters.addAll(filters);
    }
  }

  public void setLastProcessedTimestamp(long datetime) {
    this.lastProcessedTimestamp  = datetime;
  }

  public @Nullable Long getLastProcessedTimestamp() {
    return this.lastProcessedTimestamp;
  }

  /**
   * Unlike addFilters, an empty collection here leaves no filter, so every event is excluded.
   * Building the new set before assigning it means readers see either the old set or the complete
   * new one.
   */
  public void setFilters(Collection<String> filters) {
    Set<String> newFilters = ConcurrentHashMap.newKeySet();
    newFilters.addAll(filters);
    this.eventFilters = newFilters;
  }

  /**
   * Adds an event to the store for processing and persistence.
   *
   * <p>This method performs the following operations:
   * <ol>
   *   <li>Writes the event to the event cache for persistence</li>
   *   <li>Adds the event to the in-memory processing queue</li>
   *   <li>Logs a warning if the event cannot be added to the queue</li>
   * </ol>
   *
   * <p>If the event cannot be queued, a warning is logged and the event remains in the cache.
   * The queue is thread-safe and allows multiple producers to add events concurrently.
   *
   * @param event the event to add to the store
   */
  public void add(Event event) {
    // Write immediately to cache
    this.cache.put(event.getID(), event);
    // Add to processing queue
    if (!this.eventQueue.offer(event)) {
      LOGGER.warn("Failed to add event with ID {} to processing queue", event.getID());
    }
  }

  /**
   * @see   BlockingQueue#poll(long, TimeUnit)
   */
  public @Nullable Event poll(long timeout, TimeUnit unit) throws InterruptedException {
    return this.eventQueue.poll(timeout, unit);
  }

  /**
   * Marks an event as queued by adding its ID to the queued events set.
   * This must be called after the event has been added to a job.
   *
   * @param id The event ID
   */
  public void markEventQueued(String id) {
    // IDs stay in this set until removeEventsExcept drops them with their cache entry.
    this.queuedEventIds.add(id);
  }

  /**
   * Checks if an event has been queued by checking if its ID is in the queued set.
   *
   * @param id The event ID
   *
   * @return true if the event has been queued
   */
  public boolean isEventQueued(String id) {
    return this.queuedEventIds.contains(id);
  }

  /**
   * @param id    the event identifier
   *
   * @return the event with the specified ID, or null if not found
   */
  public @Nullable Event get(String id) {
    return this.cache.get(id);
  }

  /**
   * Gets all events that have not been queued.
   *
   * <p>This method iterates through all events in the cache and returns those
   * that are not marked as queued.
   *
   * @return a collection of events that have not been queued
   */
  public Collection<Event> getNonQueuedEvents() {
    Collection<Event> events = new ArrayList<>();
    for (Cache.Entry<String, Event> entry : this.cache.getCache()) {
      Event event = entry.getValue();
      if (!isEventQueued(event.getID())) {
        events.add(event);
      }
    }
    return events;
  }

  /**
   * Gets the total number of events that have not been queued.
   *
   * @return the number of unprocessed events in the queue
   */
  public long countUnprocessedEvents() {
    // This assumes every queued ID still has a cache entry. Both are removed together in
    // removeEventsExcept.
    return this.cache.entryCount() - this.queuedEventIds.size();
  }

  /**
   * Removes all queued events created before the specified timestamp, except those in the preserve
   * list; events not yet queued are still to be processed and stay.
   *
   * @param preserve       list of event IDs to keep
   * @param createdBefore  the earliest last-posted-event timestamp (in milliseconds);
   *                       events created before this time will be removed
   *
   * @return the number of events that have been removed.
   */
  public int removeEventsExcept(Set<String> preserve, @Nullable Long createdBefore) {
    // Without a cutoff, nothing is removed.
    if (createdBefore == null)
      return 0;

    int removed = 0;
    for (Cache.Entry<String, Event> entry : this.cache.getCache()) {
      Event event = entry.getValue();
      // The comparison is strict, so an event stamped exactly at createdBefore is kept.
      if (event.getTimestamp() < createdBefore && !preserve.contains(event.getID())
          && isEventQueued(event.getID())) {
        String eventId = entry.getKey();
        this.cache.remove(eventId);
        this.queuedEventIds.remove(eventId);
        removed++;
      }
    }

    return removed;
  }

  /**
   * Closes the store.
   */
  public void close() {}

  @Override
  public void print(OutputPrinter out) {
    out.startObject("events");
    out.field("count", this.cache.entryCount());
    out.startCollection("events", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Cache.Entry<String, Event> entry : this.cache.getCache())
      entry.getValue().print(out);
    out.endCollection();
    out.endObject();
  }

}
