package com.obvavik.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.oauth.Client;
import com.obvavik.common.ServletDoubles;
import com.obvavik.group.GroupTestData;
import com.obvavik.layout.ui.BerliozGeneratorRequest;
import com.obvavik.layout.ui.BerliozGeneratorResponse;
import com.obvavik.test.WebAppServer;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.EventAction;
import com.obvavik.webhook.event.EventBuilder;
import com.obvavik.webhook.event.EventsCleanupThread;
import com.obvavik.webhook.event.EventsStore;
import com.obvavik.webhook.event.Subject;
import com.obvavik.webhook.job.Job;
import com.obvavik.webhook.job.JobPoster;
import com.obvavik.webhook.job.JobsQueue;
import com.obvavik.webhook.job.JobsThread;
import com.obvavik.webhook.manager.WebhookManager;
import com.obvavik.webhook.web.WebhookDetails;
import com.obvavik.webhook.web.WebhookErrorID;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The webhook pipeline in the running web application, posting to a receiver on localhost.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebhookTest {

  /**
   * Serves both as the client's webhook secret and as the HMAC key in sign, so a correct post
   * carries the signature sign computes.
   */
  private static final String SECRET = "test-webhook-secret-0123456789";

  /** What the receiver got: path, then request. */
  private static final Map<String, BlockingQueue<Received>> RECEIVED = new ConcurrentHashMap<>();

  /** The statuses the receiver answers next, by path (200 when none). */
  private static final Map<String, Deque<Integer>> STATUSES = new ConcurrentHashMap<>();

  /** The paths on which the receiver echoes the ping secret. */
  private static final Map<String, Boolean> ECHO = new ConcurrentHashMap<>();

  /**
   * Bound to port 0, so it gets a free port, which url and tearDown read back.
   */
  private static HttpServer receiver;

  /**
   * A unique suffix for every group and member name, so repeated runs do not collide in the
   * database.
   */
  private static String u;

  /**
   * The OAuth client that owns every webhook the tests create.
   */
  private static long clientId;

  /**
   * The member who manages the team group, needed to edit it through the UI in the first test.
   */
  private static String manager;

  /**
   * Set by the first test and looked up again by the eighth, before and after cleanup.
   */
  private static String deliveredEventId;

  /**
   * The signature is null when a post has no X-PS-Signature header.
   */
  record Received(String contentType, String signature, String body) {}

  @BeforeAll
  static void setUp() throws Exception {
    WebAppServer.start();
    receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // One context at "/" takes every path, and the path is the key for all three maps.
    receiver.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String ping = ex.getRequestHeaders().getFirst("X-PS-Secret");
      if (ping != null && ECHO.getOrDefault(path, false)) ex.getResponseHeaders().add("X-PS-Secret", ping);
      // Each request uses up one scripted status, and null means 200. For example, a queue [500]
      // at /retry answers the first post with 500 and every later one with 200.
      Integer status = STATUSES.computeIfAbsent(path, p -> new ConcurrentLinkedDeque<>()).poll();
      // Pings carry X-PS-Secret and are not recorded, so the queues count only real deliveries.
      // Deliveries are recorded before the status is sent, so failed posts are counted too.
      if (ping == null) received(path).add(new Received(ex.getRequestHeaders().getFirst("Content-Type"),
          ex.getRequestHeaders().getFirst("X-PS-Signature"), body));
      // A length of -1 sends the status with no response body.
      ex.sendResponseHeaders(status == null ? 200 : status, -1);
      ex.close();
    });
    receiver.start();
    u = GroupTestData.unique();
    GroupTestData.group("wh" + u, "Project", null);
    for (String g : List.of("team", "other", "batch", "f1", "f2", "down")) GroupTestData.group("wh" + u + "-" + g, g, null);
    manager = "whm" + u;
    // Makes the new member a manager of the team group, looked up by name.
    GroupTestData.membership(GroupTestData.member(manager, ""),
        ((Number) GroupTestData.row("SELECT groupid FROM groups WHERE name = ?", "wh" + u + "-team").get("groupid")).longValue(), "manager");
    // The client is inserted inside a transaction, and its id is read once the transaction has
    // been committed.
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Client client = Client.create(db);
      client.setName("wh" + u);
      client.setWebhookSecret(SECRET);
      client.insert(db);
      tr.commit();
      clientId = client.getId();
    }
  }

  @AfterAll
  static void tearDown() throws Exception {
    receiver.stop(0);
    // Deletes every webhook whose URL points at this receiver's port, written as a DELETE in a CTE
    // with a count so that it runs as a single query.
    GroupTestData.insert("WITH d AS (DELETE FROM webhook WHERE url LIKE ? RETURNING webhookid) SELECT count(*) FROM d",
        "http://127.0.0.1:" + receiver.getAddress().getPort() + "/%");
  }

  /**
   * Creates the queue lazily, so a test can start polling a path before anything has arrived on
   * it.
   */
  private static BlockingQueue<Received> received(String path) {
    return RECEIVED.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
  }

  private static String url(String path) {
    return "http://127.0.0.1:" + receiver.getAddress().getPort() + path;
  }

  /**
   * Stores an ACTIVE or PENDING webhook with the BASIC payload, no project filter and not
   * server-wide, then returns its id. The manager's event filters are reloaded after the commit,
   * so the new row is in the database when they are read.
   */
  private static long webhook(String path, String events, String groups, Webhook.Format format, Webhook.Status status) throws Exception {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Webhook webhook = new Webhook(OAuthQueryClient.get(db, clientId), url(path));
      webhook.setEvents(events);
      webhook.setGroups(groups);
      webhook.setProjects(null);
      webhook.setFormat(format);
      webhook.setObject(Webhook.Payload.BASIC);
      webhook.setServer(false);
      webhook.setStatus(status);
      webhook.insert(db);
      tr.commit();
      WebhookManager.getInstance().reloadEventFilters(db);
      return webhook.getId();
    }
  }

  private static Webhook.Status status(long id) throws Exception {
    try (Database db = Database.open()) {
      return WebhookQuery.getWebhook(db, id).getStatus();
    }
  }

  private static Group group(Database db, String suffix) throws Exception {
    return DatabaseQuery.getGroupByName(db, "wh" + u + suffix);
  }

  /**
   * Checks the condition every 200 ms and fails once the deadline has passed; the condition is
   * always checked at least once.
   */
  private static void await(String what, long seconds, Supplier<Boolean> condition) throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000;
    while (!condition.get()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
      Thread.sleep(200);
    }
  }

  /**
   * Turns checked exceptions into unchecked ones, so the status can be read inside a Supplier.
   */
  private static Webhook.Status statusOf(long id) {
    try {
      return status(id);
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Base64 of the HMAC-SHA256 of the UTF-8 body, to be compared with the X-PS-Signature header the
   * receiver saw.
   */
  private static String sign(String body) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    return Base64.getEncoder().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Collects the id attributes of webevent elements in document order; a JSON body gives an empty
   * list, so this is used on XML posts only.
   */
  private static List<String> eventIds(String body) {
    List<String> ids = new ArrayList<>();
    Matcher m = Pattern.compile("<webevent id=\"([^\"]+)\"").matcher(body);
    while (m.find()) ids.add(m.group(1));
    return ids;
  }

  @Test
  @Order(1)
  void groupEditIsPostedSigned() throws Exception {
    String team = "wh" + u + "-team";
    // Two webhooks for the same event and group, one XML and one JSON, so one edit reaches both
    // formats.
    webhook("/xml", "group.modified", team, Webhook.Format.XML, Webhook.Status.ACTIVE);
    webhook("/json", "group.modified", team, Webhook.Format.JSON, Webhook.Status.ACTIVE);
    // The change goes through the UI API as the group's manager, not through ChangesManager.
    HttpResponse<String> res = GroupTestData.signIn(manager).post("/ui/api/g/" + team + "/edit.xml", Map.of("title", "Hooked " + u));
    assertEquals(200, res.statusCode(), res.body());

    Received xml = received("/xml").poll(20, TimeUnit.SECONDS);
    Received json = received("/json").poll(20, TimeUnit.SECONDS);
    assertNotNull(xml);
    assertNotNull(json);
    assertTrue(xml.contentType().startsWith("application/xml"), xml.contentType());
    assertTrue(json.contentType().startsWith("application/json"), json.contentType());
    for (Received r : List.of(xml, json)) {
      assertEquals(sign(r.body()), r.signature());
      assertTrue(r.body().contains("group.modified") && r.body().contains("Hooked " + u), r.body());
    }
    assertTrue(json.body().startsWith("{"), json.body());
    // The first event id is kept for the cleanup test.
    deliveredEventId = eventIds(xml.body()).getFirst();
    // Waits one more second to show that the edit gave the XML path a single post.
    assertNull(received("/xml").poll(1, TimeUnit.SECONDS), "one POST only");
  }

  @Test
  @Order(2)
  void failedPostsAreRetriedAndGoneWebhooksUnreachable() throws Exception {
    // The /retry path first answers 500 and then 200; /gone answers 410.
    STATUSES.computeIfAbsent("/retry", p -> new ConcurrentLinkedDeque<>()).add(500);
    STATUSES.computeIfAbsent("/gone", p -> new ConcurrentLinkedDeque<>()).add(410);
    long retry = webhook("/retry", "group.modified", "wh" + u + "-other", Webhook.Format.XML, Webhook.Status.ACTIVE);
    long gone = webhook("/gone", "group.modified", "wh" + u + "-other", Webhook.Format.XML, Webhook.Status.ACTIVE);
    try (Database db = Database.open()) {
      ChangesManager.getInstance().modifyGroup(db, group(db, "-other"));
    }
    // A 500 moves the webhook to WARNING, and the manager's state then shows at least one queued
    // failed job with one retry.
    await("WARNING", 20, () -> statusOf(retry) == Webhook.Status.WARNING);
    JSONOutputPrinter out = new JSONOutputPrinter();
    WebhookManager.getInstance().print(out);
    assertTrue(out.toString().matches("(?s).*\"queued-failed\":\\{\"count\":[1-9].*\"retries\":1.*"), out.toString());
    // A 410 makes the webhook UNREACHABLE.
    await("UNREACHABLE", 20, () -> statusOf(gone) == Webhook.Status.UNREACHABLE);
    // retried after 10 s, the receiver answers 200 this time
    await("ACTIVE", 40, () -> statusOf(retry) == Webhook.Status.ACTIVE);
    // Two posts reached /retry, the failed one and the retry; /gone got only one because it was
    // not retried.
    assertEquals(2, received("/retry").size());
    assertEquals(1, received("/gone").size());
  }

  @Test
  @Order(3)
  void pingSucceedsOnlyWhenTheSecretIsEchoed() throws Exception {
    // A PENDING webhook stays PENDING while the receiver does not echo X-PS-Secret. Once the echo
    // is on, the ping succeeds and the webhook becomes ACTIVE.
    long id = webhook("/ping", "group.modified", "wh" + u + "-other", Webhook.Format.XML, Webhook.Status.PENDING);
    JobPoster poster = WebhookManager.getInstance().sendPing(id);
    assertEquals("Missing ping header", poster.getErrorMessage());
    assertEquals(Webhook.Status.PENDING, status(id));
    ECHO.put("/ping", true);
    poster = WebhookManager.getInstance().sendPing(id);
    assertNull(poster.getErrorMessage());
    assertEquals(Webhook.Status.ACTIVE, status(id));
  }

  @Test
  @Order(4)
  void webhookFormIsValidated() throws Exception {
    // A valid form. Each row of bad overrides one field and names the error id it expects.
    Map<String, String> form = Map.of("newclient", Long.toString(clientId), "url", url("/created"), "events", "group.modified",
        "groups", "wh" + u + "-other", "name", "created" + u);
    Object[][] bad = {{"url", "http://bad host/x", WebhookErrorID.INVALID_URL}, {"events", "group.exploded", WebhookErrorID.INVALID_EVENT},
        {"groups", "nogroup" + u, WebhookErrorID.INVALID_GROUP}, {"newclient", "0", WebhookErrorID.INVALID_CLIENT}};
    try (Database db = Database.open()) {
      for (Object[] b : bad) {
        Map<String, String> f = new java.util.HashMap<>(form);
        f.put((String) b[0], (String) b[1]);
        BerliozGeneratorResponse res = details(db, f);
        assertEquals(b[2], res.getErrorID(), (String) b[0]);
        // An unknown client gives NOT_FOUND, and every other bad field gives BAD_REQUEST.
        assertEquals(b[0].equals("newclient") ? GeneratorStatus.NOT_FOUND : GeneratorStatus.BAD_REQUEST, res.getStatus(), (String) b[0]);
      }
      // The unchanged form passes.
      assertEquals(GeneratorStatus.OK, details(db, form).getStatus());
    }
  }

  /**
   * Runs WebhookDetails.loadDetails on a stub request carrying the form, and asserts that it
   * returns a value exactly when the status is OK.
   */
  private static BerliozGeneratorResponse details(Database db, Map<String, String> form) {
    BerliozGeneratorRequest req = new BerliozGeneratorRequest(ServletDoubles.request(Map.of()));
    req.setDatabase(db);
    req.putParameters(form);
    BerliozGeneratorResponse res = new BerliozGeneratorResponse(new XMLStringWriter(XML.NamespaceAware.No, false));
    boolean loaded = WebhookDetails.loadDetails(req, res, null) != null;
    assertEquals(res.getStatus() == GeneratorStatus.OK, loaded);
    return res;
  }

  @Test
  @Order(5)
  void eventsAreFilteredByTypeAndGroup() throws Exception {
    // /f takes group.* and /fp only groupproperties.modified, both on group f1. The change to f2
    // matches neither, and the project change matches no webhook.
    webhook("/f", "group.*", "wh" + u + "-f1", Webhook.Format.XML, Webhook.Status.ACTIVE);
    webhook("/fp", "groupproperties.modified", "wh" + u + "-f1", Webhook.Format.XML, Webhook.Status.ACTIVE);
    try (Database db = Database.open()) {
      ChangesManager.getInstance().modifyGroup(db, group(db, "-f2"));
      ChangesManager.getInstance().modifyGroupProperties(db, group(db, "-f1"));
      ChangesManager.getInstance().modifyGroup(db, group(db, "-f1"));
      // no webhook wants project events: not stored
      ChangesManager.getInstance().modifyProject(db, group(db, ""));
    }
    Received f = received("/f").poll(20, TimeUnit.SECONDS);
    Received fp = received("/fp").poll(20, TimeUnit.SECONDS);
    assertNotNull(f);
    assertNotNull(fp);
    // Only one event reaches /f, the group.modified of f1, which shows that group.* does not take
    // groupproperties.modified.
    assertEquals(1, eventIds(f.body()).size(), f.body());
    assertTrue(f.body().contains("type=\"group.modified\"") && f.body().contains("wh" + u + "-f1"), f.body());
    assertTrue(fp.body().contains("groupproperties.modified"), fp.body());
    assertNull(received("/f").poll(1, TimeUnit.SECONDS));
    JSONOutputPrinter out = new JSONOutputPrinter();
    WebhookManager.getInstance().print(out);
    // The project event does not appear in the manager's state, so it was never stored.
    assertFalse(out.toString().contains("project.modified"), out.toString());
  }

  @Test
  @Order(6)
  void eventsAreBatchedWithinTheRequestSize() throws Exception {
    long id = webhook("/batch", "group.modified", "wh" + u + "-batch", Webhook.Format.XML, Webhook.Status.ACTIVE);
    int count = 6;
    try (Database db = Database.open()) {
      Group g = group(db, "-batch");
      // Six changes to the same group, made close together so that they can be batched.
      for (int i = 0; i < count; i++) ChangesManager.getInstance().modifyGroup(db, g);
    }
    List<List<String>> posts = new ArrayList<>();
    int total = 0;
    // Keeps polling until all six event ids have arrived, however the server split them into
    // posts.
    while (total < count) {
      Received r = received("/batch").poll(20, TimeUnit.SECONDS);
      assertNotNull(r, "received " + total);
      posts.add(eventIds(r.body()));
      total += posts.getLast().size();
    }
    assertEquals(count, total);
    Webhook webhook;
    try (Database db = Database.open()) {
      webhook = WebhookQuery.getWebhook(db, id);
    }
    Event event = WebhookManager.getInstance().getEvent(posts.getFirst().getFirst());
    // The events one post may carry: 1400 divided by this event's size for the webhook, and at
    // least 1. For example, an event of 300 bytes allows 1400 / 300 = 4 per post.
    int perJob = Math.max(1, 1400 / event.getBytes(webhook));
    for (List<String> post : posts) assertTrue(post.size() <= perJob, posts + " with " + perJob + " per job");
    // events that came in together share a post (how many depends on timing)
    assertTrue(perJob > 1 && posts.stream().anyMatch(post -> post.size() > 1), posts + " with " + perJob + " per job");
    // the size is that of the payload the webhook gets
    int basic = event.getBytes(webhook);
    // The size depends on the payload setting: the same event measured against MINIMAL must be
    // smaller than against BASIC.
    webhook.setObject(Webhook.Payload.MINIMAL);
    assertTrue(event.getBytes(webhook) < basic, basic + " bytes both ways");
  }

  @Test
  @Order(7)
  void eventsAndJobsOutlastADatabaseOutage() throws Exception {
    webhook("/down", "group.modified", "wh" + u + "-down", Webhook.Format.XML, Webhook.Status.ACTIVE);
    // Uses its own job queue and a worker thread with a fresh events store, not the manager's.
    JobsQueue jobs = new JobsQueue();
    Thread worker = new Thread(new JobsThread(jobs, new EventsStore()));
    try (Database db = Database.open()) {
      Group g = group(db, "-down");
      Database.disable("down");
      try {
        ChangesManager.getInstance().modifyGroup(db, g);
        worker.start();
        // A job for webhook -1 with the event "none" must fail while the database is disabled; the
        // test waits until the queue lists it as failed.
        Job job = jobs.add(-1L, List.of("none"));
        await("failed job", 10, () -> jobs.getFailed(job.getID()) != null);
        // the events thread meets the outage too
        Thread.sleep(1000);
      } finally {
        // Runs in finally so that the later tests have a database even when an assertion here
        // fails; the worker is stopped as well.
        Database.enable();
        worker.interrupt();
      }
    }
    // The event raised during the outage still reaches /down once the database is back.
    assertNotNull(received("/down").poll(20, TimeUnit.SECONDS));
  }

  @Test
  @Order(8)
  void processedEventsAreCleanedUp() throws Exception {
    // The event delivered in the first test is still held until cleanup removes it.
    assertNotNull(WebhookManager.getInstance().getEvent(deliveredEventId));
    // stopping runs a last cleanup of the processed events
    WebhookManager.getInstance().stop();
    assertNull(WebhookManager.getInstance().getEvent(deliveredEventId));
  }

  @Test
  @Order(9)
  void pendingEventsAndFailedJobIdsAreKept() throws Exception {
    // an event not yet taken by the events thread outlasts cleanup
    EventsStore store = new EventsStore();
    // A server-start event is added to a new store, and the cleanup then runs synchronously on
    // this thread through run.
    Event event = new EventBuilder(Subject.SERVER, EventAction.STARTED).server().build();
    store.add(event);
    store.setLastProcessedTimestamp(event.getTimestamp() + 1);
    JobsQueue jobs = new JobsQueue();
    new EventsCleanupThread(store, jobs).run();
    assertNotNull(store.get(event.getID()));
    // with job a queued and b failed, new jobs after a restart are numbered after b
    while (jobs.next() != null); // jobs left by earlier runs
    Job a = jobs.add(-1L, List.of("none"));
    Job b = jobs.add(-1L, List.of("none"));
    // Both jobs are taken and marked failed, and then only a is requeued.
    jobs.addFailed(jobs.next());
    jobs.addFailed(jobs.next());
    jobs.requeueFailed(a.getID());
    // A new queue, as after a restart, numbers its jobs after b, which is still failed.
    assertTrue(new JobsQueue().add(-1L, List.of("none")).getID() > b.getID());
  }

  /** Loads the test's OAuth client. */
  private static final class OAuthQueryClient {
    /**
     * Looks the client up by its id in string form.
     */
    static Client get(Database db, long id) throws Exception {
      return com.obvavik.db.oauth.OAuthQuery.getClient(db, Long.toString(id));
    }
  }

}
