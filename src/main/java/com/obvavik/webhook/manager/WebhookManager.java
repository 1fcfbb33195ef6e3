/*
 * Turns data change notifications into webhook events and runs the background work that delivers
 * them. A single lazily created instance registers itself as a changes listener when started. Each
 * callback builds an event with EventBuilder, drops it early when the store's filters exclude its
 * type, and otherwise adds it to the shared EventsStore. Three worker tasks and a recurring
 * cleanup task share that store and the JobsQueue. start must come before stop, and once stopped
 * the instance cannot be started again; pings to one webhook skip the store and are posted
 * directly.
 */
package com.obvavik.webhook.manager;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.EventAction;
import com.obvavik.webhook.event.EventBuilder;
import com.obvavik.webhook.event.EventsCleanupThread;
import com.obvavik.webhook.event.EventsStore;
import com.obvavik.webhook.event.EventsThread;
import com.obvavik.webhook.event.Subject;
import com.obvavik.webhook.job.FailedJobsThread;
import com.obvavik.webhook.job.Job;
import com.obvavik.webhook.job.JobPoster;
import com.obvavik.webhook.job.JobsQueue;
import com.obvavik.webhook.job.JobsThread;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebhookManager implements UniversallyPrintable, ChangesListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookManager.class);

  /**
   * Holder idiom: the JVM initialises this nested class, and so builds the instance, only on the
   * first getInstance call, and class initialisation guarantees it is built once even under
   * concurrent calls.
   */
  private static final class Holder {
    private static final WebhookManager INSTANCE = new WebhookManager();
  }

  /**
   * Runs each ping on its own virtual thread, so a slow endpoint never occupies one of the three
   * worker threads.
   */
  private final ExecutorService pingExecutor;

  /**
   * Exactly three platform threads, matching the three tasks submitted in startThreads; if those
   * tasks run until told to stop, any further task submitted here would wait for a free thread.
   */
  private final ExecutorService workersExecutor;

  /**
   * Single thread that runs the recurring EventsCleanupThread; it is shut down in stop.
   */
  private final ScheduledExecutorService scheduler;

  /**
   * Queue of pending and failed jobs, handed to all four background tasks and closed at the very
   * end of stop.
   */
  private final JobsQueue jobs;

  /**
   * Holds incoming events and the event-type filters consulted by every listener callback; also
   * handed to all four background tasks.
   */
  private final EventsStore eventsStore;

  /**
   * Null before start and after stop; stop reads it into a local, cancels it and clears it.
   */
  private @Nullable ScheduledFuture<?> cleanupTask;

  /**
   * Both flags are read and written only inside the synchronized start and stop paths; started is
   * never reset, so the lifecycle runs one way: not started, running, stopped.
   */
  private boolean started = false;

  /**
   * Set early in stop, so a later start fails with IllegalStateException instead of submitting
   * tasks to executors that are already shut down.
   */
  private boolean stopped = false;

  /**
   * Private so that getInstance is the only way to obtain an instance; it only creates executors
   * and stores, and no task is submitted until start.
   */
  private WebhookManager() {
    this.pingExecutor = Executors.newThreadPerTaskExecutor(
        Thread.ofVirtual()
              .name("ps-webhook-ping-", 1)
              .factory());
    // Threads are named ps-webhook-worker-1 to ps-webhook-worker-3, the counter starting at 1,
    // which identifies them in thread dumps and logs.
    this.workersExecutor = Executors.newFixedThreadPool(3,
        Thread.ofPlatform()
              .name("ps-webhook-worker-", 1)
              .factory());
    this.scheduler = Executors.newSingleThreadScheduledExecutor(
        Thread.ofPlatform()
              .name("ps-webhook-cleanup")
              .factory());
    this.jobs = new JobsQueue();
    this.eventsStore = new EventsStore();
  }

  public static WebhookManager getInstance() {
    return Holder.INSTANCE;
  }

  /**
   * Static and called by both start methods; it pushes current settings into static fields of the
   * thread classes, with 12 retries by default and the EventsThread defaults for interval and size
   * when a setting is absent.
   */
  public static void updateSettings() {
    FailedJobsThread.setMaxRetries(GlobalSettings.getInt("webhookRetries",12));
    EventsThread.setRequestIntervalSeconds(GlobalSettings.getInt("webhookRequestInterval",EventsThread.DEFAULT_REQUEST_INTERVAL_SECONDS));
    EventsThread.setRequestSizeBytes(GlobalSettings.getInt("webhookRequestSize",EventsThread.DEFAULT_MAX_REQUEST_SIZE));
  }

  /**
   * Passes only this webhook's event names to the store; an empty list is passed as is, whereas
   * getEventFilters records '*.*' for a webhook without events.
   */
  public void addEventFilters(Webhook webhook) {
    this.eventsStore.addFilters(webhook.getEventsCol());
  }

  /**
   * Builds the union of event names over all webhooks from listCurrentWebhooks, with duplicates
   * collapsing in the set. Example: one webhook listing a and b and another listing nothing gives
   * {a, b, *.*}.
   */
  private Set<String> getEventFilters(Database db) throws QueryFailedException {
    Set<String> filters = new HashSet<>();
    List<Webhook> webhooks = WebhookQuery.listCurrentWebhooks(db);
    for (Webhook webhook : webhooks) {
      Collection<String> events = webhook.getEventsCol();
      if (events.isEmpty()) {
        // An empty event list is recorded as the '*.*' entry rather than adding nothing; the
        // addAll below then adds nothing for that webhook.
        filters.add("*.*");
      }
      filters.addAll(events);
    }
    return filters;
  }

  /**
   * The new set is fully built before setFilters is called, so if the query fails the exception
   * propagates and the store keeps its previous filters.
   */
  public void reloadEventFilters(Database db) throws QueryFailedException {
    this.eventsStore.setFilters(getEventFilters(db));
  }

  /**
   * Starts without touching the filters, so the store keeps whatever filters it already has.
   */
  public synchronized void start() {
    updateSettings();
    startThreads();
  }

  /**
   * Filters are loaded before any task starts or the listener registers; if the query fails the
   * exception reaches the caller and nothing is started, though the settings have already been
   * applied.
   */
  public synchronized void start(Database db) throws QueryFailedException {
    updateSettings();
    this.eventsStore.setFilters(getEventFilters(db));
    startThreads();
  }

  /**
   * Runs only under the lock of a start method. A repeated start only logs a warning, while a
   * start after stop throws.
   */
  private void startThreads() {
    if (this.started) {
      LOGGER.warn("WebhookManager already started");
      return;
    }
    if (this.stopped) {
      throw new IllegalStateException("WebhookManager cannot be started after it has been stopped");
    }
    // Registration comes before the tasks are submitted, so every change reported from here on
    // reaches the store.
    ChangesManager.registerListener(this);
    this.workersExecutor.execute(new EventsThread(this.eventsStore, this.jobs));
    // Initial delay 0 runs a cleanup pass at once; each later run starts 30 minutes after the
    // previous one finished, so scheduled runs never overlap.
    this.cleanupTask = this.scheduler.scheduleWithFixedDelay(new EventsCleanupThread(this.eventsStore, this.jobs),
        0L, 30L, TimeUnit.MINUTES);
    this.workersExecutor.execute(new JobsThread(this.jobs, this.eventsStore));
    this.workersExecutor.execute(new FailedJobsThread(this.jobs, this.eventsStore));
    this.started = true;
  }

  /**
   * Safe to call more than once: a call before start or after an earlier stop only logs. The
   * counts logged below are taken before anything is shut down.
   */
  public synchronized void stop() {
    if (!this.started) {
      LOGGER.info("WebhookManager is not started; ignoring stop request");
      return;
    }
    if (this.stopped) {
      LOGGER.info("WebhookManager already stopped");
      return;
    }

    LOGGER.info("Shutting down WebhookManager...");
    LOGGER.info("Unprocessed events: {}", this.eventsStore.getNonQueuedEvents().size());
    LOGGER.info("Unprocessed jobs: {}", this.jobs.getJobsCount());
    LOGGER.info("Unprocessed failed jobs: {}", this.jobs.getFailedJobsCount());

    // Flag and deregistration come first, so no new events are added by callbacks while the tasks
    // wind down.
    this.stopped = true;
    ChangesManager.deregisterListener(this);

    // The three tasks are signalled through static methods on their classes; the executor shutdown
    // below then waits for them to finish.
    EventsThread.stop();
    JobsThread.stop();
    FailedJobsThread.stop();

    ScheduledFuture<?> cleanup = this.cleanupTask;
    if (cleanup != null) {
      // cancel(false) lets a cleanup run already in progress complete instead of interrupting it,
      // and prevents any further scheduled runs.
      cleanup.cancel(false);
      this.cleanupTask = null;
    }

    LOGGER.info("Running final cleanup before shutdown...");
    // One last cleanup pass, run synchronously on the calling thread while the store and queue are
    // still open.
    new EventsCleanupThread(this.eventsStore, this.jobs).run();

    // shutdown refuses new tasks but lets running ones finish; this is what makes the
    // RejectedExecutionException branch in startSendPing reachable.
    this.scheduler.shutdown();
    this.pingExecutor.shutdown();
    this.workersExecutor.shutdown();
    try {
      // Workers get 10 seconds, then are interrupted with shutdownNow and given 5 more; with the
      // 5-second waits for the scheduler and the ping executor, this method can block about 25
      // seconds at worst.
      if (!this.workersExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
        LOGGER.warn("Forcing shutdown of webhook threads...");
        this.workersExecutor.shutdownNow();
        if (!this.workersExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
          LOGGER.error("Webhook threads did not terminate");
        }
      }
      if (!this.scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
        this.scheduler.shutdownNow();
      }
      if (!this.pingExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
        this.pingExecutor.shutdownNow();
      }
    } catch (InterruptedException ex) {
      LOGGER.warn("Interrupted during shutdown");
      this.workersExecutor.shutdownNow();
      this.scheduler.shutdownNow();
      this.pingExecutor.shutdownNow();
      Thread.currentThread().interrupt();
    }

    // Closing comes last, after the tasks that use the poster, store and queue have ended or been
    // forced to stop.
    JobPoster.shutdown();
    this.eventsStore.close();
    this.jobs.close();
  }

  /**
   * Nests the store's and queue's output in one current-state object; startObject and endObject
   * must stay paired.
   */
  @Override
  public void print(OutputPrinter out) {
    out.startObject("current-state");

    this.eventsStore.print(out);
    this.jobs.print(out);

    out.endObject();
  }

  public @Nullable Event getEvent(String id) {
    return this.eventsStore.get(id);
  }

  public @Nullable Job getJob(Long id) {
    return this.jobs.get(id);
  }

  public @Nullable Job getFailedJob(Long id) {
    return this.jobs.getFailed(id);
  }

  /**
   * Pattern shared by the callbacks below: the builder is created first only to learn the event
   * type, and an excluded type returns at once, so no event is built and no database lookup is
   * made.
   */
  @Override
  public void createMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {
    EventBuilder builder = new EventBuilder(Subject.MEMBERSHIP, EventAction.CREATED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    Group group = membership.getGroup();
    // Checked only when assertions are enabled; without them a null group is passed straight to
    // contextGroup.
    assert group != null;
    this.eventsStore.add(builder.membership(membership).contextGroup(group).build());
  }

  @Override
  public void modifyMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {
    EventBuilder builder = new EventBuilder(Subject.MEMBERSHIP, EventAction.MODIFIED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    Group group = membership.getGroup();
    assert group != null;
    this.eventsStore.add(builder.membership(membership).contextGroup(group).build());
  }

  @Override
  public void deleteMembership(Database db, @Nullable ChangesBatch batch, Long membershipid, Group group) {
    EventBuilder builder = new EventBuilder(Subject.MEMBERSHIP, EventAction.DELETED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    // Only the membership id is known here, so the group comes from the caller rather than from a
    // membership object.
    this.eventsStore.add(builder.membership(membershipid).contextGroup(group).build());
  }

  @Override
  public void createMember(Database db, @Nullable ChangesBatch batch, Member member) {
    EventBuilder builder = new EventBuilder(Subject.MEMBER, EventAction.CREATED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.member(member).build());
  }

  @Override
  public void modifyMember(Database db, @Nullable ChangesBatch batch, Member member) {
    EventBuilder builder = new EventBuilder(Subject.MEMBER, EventAction.MODIFIED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.member(member).build());
  }

  @Override
  public void deleteMember(Database db, @Nullable ChangesBatch batch, Long memberid, String username, String email) {
    EventBuilder builder = new EventBuilder(Subject.MEMBER, EventAction.DELETED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    // No Member object is passed for a deletion, so the event is built from the id, username and
    // email given by the caller.
    this.eventsStore.add(builder.member(memberid, username, email).build());
  }

  @Override
  public void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String name) {
    EventBuilder builder = new EventBuilder(Subject.GROUP, EventAction.DELETED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.group(groupid, name).build());
  }

  @Override
  public void createGroup(Database db, @Nullable ChangesBatch batch, Group group) {
    EventBuilder builder = new EventBuilder(Subject.GROUP, EventAction.CREATED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    builder.group(group);

    // Find project if any
    String parentProject = GroupRule.getParentProjectName(group.getName());
    // If the parent project lookup fails, the error is logged and the event is still added, just
    // without a context group.
    try {
      builder.contextGroup(DatabaseQuery.getGroupByName(db, parentProject));
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load context project {}", parentProject, ex);
    }
    this.eventsStore.add(builder.build());
  }

  @Override
  public void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
    EventBuilder builder = new EventBuilder(Subject.GROUP, EventAction.MODIFIED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    // The context group is given as the group's id plus the name argument, not as the Group object
    // itself.
    this.eventsStore.add(builder.group(group)
            .contextGroup(group.getId(), name)
            .build());
  }

  @Override
  public void modifyGroup(Database db, @Nullable ChangesBatch batch, Group group) {
    EventBuilder builder = new EventBuilder(Subject.GROUP, EventAction.MODIFIED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.group(group)
            .contextGroup(group)
            .build());
  }

  @Override
  public void modifyGroupProperties(Database db, @Nullable ChangesBatch batch, Group group) {
    EventBuilder builder = new EventBuilder(Subject.GROUPPROPERTIES, EventAction.MODIFIED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    // groupProperties is given the database handle, unlike group; the exclusion check above avoids
    // that call when the type is filtered out.
    this.eventsStore.add(builder.groupProperties(group, db)
            .contextGroup(group)
            .build());
  }

  @Override
  public void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
    EventBuilder builder = new EventBuilder(Subject.GROUP, EventAction.ARCHIVED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.group(group)
            .contextGroup(group.getId(), name)
            .build());
  }

  @Override
  public void createProject(Database db, @Nullable ChangesBatch batch, Group project) {
    EventBuilder builder = new EventBuilder(Subject.PROJECT, EventAction.CREATED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    builder.project(project);
    String parentProject = GroupRule.getParentProjectName(project.getName());
    // Unlike createGroup, a null parent name skips the lookup, so such a project gets no context
    // group.
    if (parentProject != null) {
      try {
        builder.contextGroup(DatabaseQuery.getGroupByName(db, parentProject));
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load context project {}", parentProject, ex);
      }
    }
    this.eventsStore.add(builder.build());
  }

  @Override
  public void modifyProject(Database db, @Nullable ChangesBatch batch, Group project) {
    EventBuilder builder = new EventBuilder(Subject.PROJECT, EventAction.MODIFIED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.project(project).contextGroup(project).build());
  }

  @Override
  public void renameProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
    EventBuilder builder = new EventBuilder(Subject.PROJECT, EventAction.MODIFIED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.project(project).contextGroup(project.getId(), name).build());
  }

  @Override
  public void archiveProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
    EventBuilder builder = new EventBuilder(Subject.PROJECT, EventAction.ARCHIVED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.project(project).contextGroup(project.getId(), name).build());
  }

  @Override
  public void deleteProject(Database db, @Nullable ChangesBatch batch, Long projectid, String name) {
    EventBuilder builder = new EventBuilder(Subject.PROJECT, EventAction.DELETED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.project(projectid, name).build());
  }

  @Override
  public void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    // Creating and archiving a version are both reported as a URI modification; version and groups
    // are not used, so the event has no context groups.
    modifyVersion(uri);
  }

  @Override
  public void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    modifyVersion(uri);
  }

  private void modifyVersion(URI uri) {
    EventBuilder builder = new EventBuilder(Subject.URI, EventAction.MODIFIED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.uri(uri).build());
  }

  @Override
  public void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups) {
    // Creation and deletion of a workflow are both reported as UPDATED; the deletion variant knows
    // only the root xlink id.
    EventBuilder builder = new EventBuilder(Subject.WORKFLOW, EventAction.UPDATED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.workflow(workflow, db).contextGroups(groups).build());
  }

  @Override
  public void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Subject.WORKFLOW, EventAction.UPDATED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.workflow(rootxlinkid).contextGroups(groups).build());
  }

  @Override
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, XLink task, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Subject.TASK, EventAction.UPDATED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.task(task, groups, db).contextGroups(groups).build());
  }

  @Override
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Subject.TASK, EventAction.UPDATED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.task(rootxlinkid).contextGroups(groups).build());
  }

  @Override
  public void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    // A comment with a status also raises a task update, and it does so before and independently
    // of the comment filter check below, so the task event can go out even when comment events are
    // excluded.
    if (comment.getStatus() != null) {
      taskUpdated(db, batch, comment, groups);
    }

    EventBuilder builder = new EventBuilder(Subject.COMMENT, EventAction.CREATED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.comment(comment, db).contextGroups(groups).build());
  }

  @Override
  public void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    if (comment.getStatus() != null) {
      taskUpdated(db, batch, comment, groups);
    }

    EventBuilder builder = new EventBuilder(Subject.COMMENT, EventAction.MODIFIED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.comment(comment, db).contextGroups(groups).build());
  }

  @Override
  public void archiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    if (comment.getStatus() != null) {
      taskUpdated(db, batch, comment, groups);
    }

    EventBuilder builder = new EventBuilder(Subject.COMMENT, EventAction.ARCHIVED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.comment(comment, db).contextGroups(groups).build());
  }

  @Override
  public void unarchiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    if (comment.getStatus() != null) {
      taskUpdated(db, batch, comment, groups);
    }

    EventBuilder builder = new EventBuilder(Subject.COMMENT, EventAction.UNARCHIVED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.comment(comment, db).contextGroups(groups).build());
  }

  @Override
  public void deleteComment(Database db, @Nullable ChangesBatch batch, Long commentid, Collection<Group> groups) {
    // Only the id is known for a deleted comment, so no task update is raised here.
    EventBuilder builder = new EventBuilder(Subject.COMMENT, EventAction.DELETED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.comment(commentid)
            .contextGroups(groups)
            .build());
  }

  @Override
  public void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    // The filter check comes first, so the folder test below runs only for URI creations that are
    // not excluded.
    EventBuilder builder = new EventBuilder(Subject.URI, EventAction.CREATED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    // Skip the folder matching the path of the single context group
    if (groups != null && groups.size() == 1 &&
        uri.getPath().equals(GlobalSettings.getSitePrefix() +"/"+ groups.iterator().next().getName().replace('-','/'))) {
      // Reached when the single context group's own folder is created: its path is the site
      // prefix, '/', and the group name with every '-' turned into '/'. Example: prefix /site and
      // group dept-reports match /site/dept/reports.
      return;
    }

    this.eventsStore.add(builder.uri(uri).contextGroups(groups).build());
  }

  @Override
  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Subject.URI, EventAction.MODIFIED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.uri(uri).contextGroups(groups).build());
  }

  @Override
  public void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Subject.URI, EventAction.ARCHIVED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.uri(uri).contextGroups(groups).build());
  }

  @Override
  public void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    // Documents, URLs and folders are all reported the same way, as a deleted URI built from the
    // id, the optional docid and the path.
    deleteURI(uriid, docid, path, groups);
  }

  @Override
  public void deleteURL(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    deleteURI(uriid, docid, path, groups);
  }

  @Override
  public void deleteFolder(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    deleteURI(uriid, docid, path, groups);
  }

  private void deleteURI(Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Subject.URI, EventAction.DELETED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.uri(uriid, docid, path).contextGroups(groups).build());
  }

  @Override
  public void createPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added) {
    EventBuilder builder = new EventBuilder(Subject.PUBLICATION, EventAction.CREATED);
    if (this.eventsStore.excludeEvent(builder.getEventType())) return;

    // The event is added only when the publication's default group exists; a missing group drops
    // it silently, and a failed query drops it with a log entry.
    try {
      Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      if (group != null) {
        builder.publication(pub, added, null, null, null);
        // With no added URIs, a fresh builder lists the root URI as the only added one, because
        // publication has already been applied to the first builder. If the root URI is not found,
        // the event goes out with the empty list.
        if (added.isEmpty()) {
          URI uri = DatabaseQuery.getURIById(db, pub.getRootURIId());
          if (uri != null) {
            builder = new EventBuilder(Subject.PUBLICATION, EventAction.CREATED)
              .publication(pub, Collections.singleton(uri), null, null, null);
          }
        }
        this.eventsStore.add(builder
            .contextGroup(group)
            .build());
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load default group or root URI for publication {}", pub.getId(), ex);
    }
  }

  @Override
  public void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub,
      Collection<URI> added, Collection<URI> modified, Collection<URI> removed, Collection<Long> deletedUriids) {

    EventBuilder builder = new EventBuilder(Subject.PUBLICATION, EventAction.MODIFIED);
    if (this.eventsStore.excludeEvent(builder.getEventType())) return;

    try {
      Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      if (group != null) {
        // All four URI collections are passed through unchanged, together with the default group
        // as context.
        this.eventsStore.add(builder
            .publication(pub, added, modified, removed, deletedUriids)
            .contextGroup(group)
            .build());
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load default group for publication {}", pub.getId(), ex);
    }
  }

  @Override
  public void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> removed) {
    EventBuilder builder = new EventBuilder(Subject.PUBLICATION, EventAction.DELETED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    try {
      Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      if (group != null) {
        // Only removed URIs are given; the added, modified and deleted-id arguments are null.
        this.eventsStore.add(builder
            .publication(pub, null, null, removed, null)
            .contextGroup(group)
            .build());
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load default group for publication {}", pub.getId(), ex);
    }
  }

  @Override
  public void createGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Subject.GROUPFOLDER, EventAction.CREATED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.groupfolder(groupfolder, db).contextGroups(groups).build());
  }

  @Override
  public void modifyGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Subject.GROUPFOLDER, EventAction.MODIFIED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.groupfolder(groupfolder, db).contextGroups(groups).build());
  }

  @Override
  public void deleteGroupfolder(Database db, @Nullable ChangesBatch batch, Long guriid, String path, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Subject.GROUPFOLDER, EventAction.DELETED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    this.eventsStore.add(builder.groupfolder(guriid, path).contextGroups(groups).build());
  }

  @Override
  public void serverStart() {
    EventBuilder builder = new EventBuilder(Subject.SERVER, EventAction.STARTED);
    if (this.eventsStore.excludeEvent(builder.getEventType()))return;

    // Takes no arguments: this event involves no database and has no context groups.
    this.eventsStore.add(builder.server().build());
  }

  /**
   * Returns at once; sendPing runs on its own virtual thread and its JobPoster result is
   * discarded. After stop has shut down the ping executor, execute throws
   * RejectedExecutionException and the request is only logged.
   */
  public void startSendPing(long webhookid) {
    try {
      this.pingExecutor.execute(() -> sendPing(webhookid));
    } catch (RejectedExecutionException ex) {
      LOGGER.warn("Ignoring ping request for webhook {} because WebhookManager is shutting down", webhookid);
    }
  }

  /**
   * Synchronous variant that returns the poster used, or null when the database cannot be opened,
   * the transaction cannot begin, or the webhook cannot be loaded.
   */
  public @Nullable JobPoster sendPing(long webhookid) {
    Database db;
    Transaction tr;
    try {
      db = Database.open();
      tr = new Transaction(db);
      try {
        tr.begin();
      } catch (DatabaseException ex) {
        // A failed begin happens before try-with-resources owns the handle, so it is closed here
        // before rethrowing to the outer catch, which logs and returns null.
        db.close();
        throw ex;
      }
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to open database", ex);
      return null;
    }
    // From here the database is closed on every exit path, including the early returns below.
    try (db) {
      Webhook webhook;
      try {
        webhook = WebhookQuery.getWebhook(db, webhookid);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load webhook with ID {}", webhookid, ex);
        // The transaction is aborted before the early return on a lookup failure, and the same
        // happens below when no webhook has this id.
        tr.abort();
        return null;
      }
      if (webhook == null) {
        LOGGER.error("Failed to load webhook with ID {}", webhookid);
        tr.abort();
        return null;
      }

      // Send ping
      JobPoster poster = new JobPoster();
      // The ping goes straight to this one webhook as a single-event list, bypassing EventsStore
      // and its filters.
      poster.post(webhook, List.of(
        new EventBuilder(Subject.WEBHOOK, EventAction.PING)
          .webhook(webhook)
          .build()
      ));
      try {
        // A commit failure is only logged; the ping has already been posted, so the poster is
        // still returned.
        tr.commit();
      } catch (CommitTransactionException ex) {
        LOGGER.error("Failed to commit transaction", ex);
      }
      return poster;
    }
  }
}
