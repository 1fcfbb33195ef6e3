/*
 * Persists webhooks, members, groups, OAuth clients and refresh tokens through Database and
 * Transaction, then reads them back with the query helpers. Raw SQL through TestDB checks the
 * stored column values, so the tests also fix how enums and dates land in the tables. The last
 * test builds a PSQuery from a Predicate with a clause, a typed parameter, ordering and paging.
 */
package com.obvavik.db;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Persisting and reading back the model, and running queries built with PSQuery and Predicate.
 */
class ModelTest {

  @BeforeAll
  static void setup() throws Exception {
    TestDB.setup();
  }

  @Test
  void webhook() throws Exception {
    String name = "hook-" + TestDB.unique();
    long id;
    long pendingId;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      // A client is inserted first because each webhook is created for one.
      Client client = Client.create(db).insert(db);
      Webhook w = Webhook.create(db, client, "https://example.org/hook");
      w.setName(name);
      w.setStatus(Webhook.Status.ACTIVE);
      w.setFormat(Webhook.Format.JSON);
      w.setObject(Webhook.Payload.BASIC);
      w.setEvents("ps.folder.*");
      // insert returns the webhook, so its generated id is read straight after.
      id = w.insert(db).getId();
      Webhook pending = Webhook.create(db, client, "https://example.org/pending");
      pendingId = pending.insert(db).getId();
      tr.commit();
    }
    // enums are stored as lower-case strings
    assertEquals("active json basic", TestDB.queryString(
        "SELECT status || ' ' || format || ' ' || object FROM webhook WHERE webhookid = ?", id));
    // a new webhook is pending until its status is set
    assertEquals("pending", TestDB.queryString("SELECT status FROM webhook WHERE webhookid = ?", pendingId));
    try (Database db = Database.open()) {
      Webhook w = WebhookQuery.getWebhook(db, id);
      assertNotNull(w);
      // The events pattern ps.folder.* covers ps.folder.updated.
      assertTrue(w.includeEvent("ps.folder.updated"));
      assertEquals(w, WebhookQuery.getWebhookByName(db, name));
      // Only the active webhook is current; the pending one is left out.
      List<Long> current = WebhookQuery.listCurrentWebhooks(db).stream().map(Webhook::getId).toList();
      assertTrue(current.contains(id));
      assertFalse(current.contains(pendingId));
      // a status change is saved on commit
      Transaction tr = new Transaction(db);
      tr.begin();
      // No explicit save is called: changing a field inside the open transaction is enough for
      // commit to write it.
      w.setStatus(Webhook.Status.DISABLED);
      tr.commit();
    }
    assertEquals("disabled", TestDB.queryString("SELECT status FROM webhook WHERE webhookid = ?", id));
    // webhooks listed by the events thread are read after the database is closed
    Webhook listed;
    try (Database db = Database.open()) {
      listed = WebhookQuery.getWebhook(db, pendingId);
    }
    assertEquals("https://example.org/pending", listed.getURL());
  }

  @Test
  void memberAndGroup() throws Exception {
    String username = "member-" + TestDB.unique();
    long memberId = TestDB.member(username);
    String groupName = "team-" + TestDB.unique();
    long groupId = TestDB.group(groupName);
    try (Database db = Database.open()) {
      Member m = DatabaseQuery.getMemberById(db, memberId);
      assertNotNull(m);
      assertEquals(username, m.getUsername());
      assertEquals(m, DatabaseQuery.getMemberByUsername(db, username));
      // The email lookup finds the member from an upper-cased address, so it ignores case.
      assertEquals(m, DatabaseQuery.getMemberByEmail(db, username.toUpperCase() + "@EXAMPLE.ORG"));
      Transaction tr = new Transaction(db);
      tr.begin();
      m.setLastLogin(new Date());
      tr.commit();
      Group g = DatabaseQuery.getGroupByName(db, groupName);
      assertNotNull(g);
      assertEquals(groupId, g.getId());
      assertEquals(g, DatabaseQuery.getGroupById(db, groupId));
      // A null id gives null rather than an exception.
      assertNull(DatabaseQuery.getGroupById(db, null));
    }
    assertNotNull(TestDB.queryString("SELECT lastlogin FROM member WHERE memberid = ?", memberId));
  }

  @Test
  void oauthClientAndRefreshToken() throws Exception {
    String name = "client-" + TestDB.unique();
    long m = TestDB.member(name);
    String token;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Client c = Client.create(db);
      c.setName(name);
      // setActualSecret takes the plain secret; isClientSecret later checks a candidate against
      // it.
      c.setActualSecret("s3cret");
      c.setMember(DatabaseQuery.getMemberById(db, m));
      c.insert(db);
      // getActualToken gives the plain token that the later lookups take together with the client
      // identifier.
      token = PersistentToken.issueRefreshToken(db, c, c.getMember(), "openid").getActualToken();
      tr.commit();
    }
    try (Database db = Database.open()) {
      Client c = OAuthQuery.getClientByName(db, name);
      assertTrue(Client.isValidIdentifier(c.getIdentifier()));
      // The identifier lookup ignores case.
      assertEquals(c, OAuthQuery.getClientByIdentifier(db, c.getIdentifier().toUpperCase()));
      // getClient also accepts the numeric id as a string.
      assertEquals(c, OAuthQuery.getClient(db, c.getId().toString()));
      assertEquals(List.of(c), OAuthQuery.listClientsByMemberID(db, m));
      assertTrue(c.isClientSecret("s3cret"));
      assertFalse(c.isClientSecret("secret"));
      assertTrue(OAuthQuery.getClientCount(db) > 0);
      PersistentToken t = OAuthQuery.getPersistentToken(db, token, c.getIdentifier());
      assertEquals(m, t.getMemberId());
      // The token is found only together with its own client's identifier.
      assertNull(OAuthQuery.getPersistentToken(db, token, "0000000000000000"));
      Transaction tr = new Transaction(db);
      tr.begin();
      t.delete(db);
      tr.commit();
      // After delete and commit, the single-argument lookup finds nothing either.
      assertNull(OAuthQuery.getPersistentToken(db, token));
    }
  }

  @Test
  void psQuery() throws Exception {
    String prefix = "psq" + TestDB.unique() + "-";
    for (String s : new String[] {"a", "b", "c"}) TestDB.group(prefix + s);
    try (Database db = Database.open()) {
      // The predicate named prefix supplies the clause, its String parameter, descending name
      // order and paging; PSQuery adds its own filter ownerDirectory == null.
      Predicate pred = new Predicate(db, "prefix");
      pred.setClause("name.startsWith(pPrefix)");
      pred.addParam("String pPrefix", prefix);
      pred.setOrdering("name descending");
      // Page 2 with 2 per page: in the order c, b, a that page holds only a.
      pred.setPaging(2, 2);
      PSQuery<Group> q = new PSQuery<>(Group.class, "ownerDirectory == null", pred);
      assertEquals(List.of(prefix + "a"), q.execute().stream().map(Group::getName).toList());
      // With its third argument true, page 1 of size 2 still returns all three names, while
      // executeCount ignores paging and gives 3.
      q.setPaging(1, 2, true);
      assertEquals(List.of(prefix + "c", prefix + "b", prefix + "a"), q.execute().stream().map(Group::getName).toList());
      assertEquals(3L, q.executeCount());
      // a null parameter matches an unset field
      PSQuery<Group> untitled = new PSQuery<>(Group.class, db);
      untitled.addClause("name.startsWith(pPrefix) && title == pTitle");
      untitled.addParameter("String pPrefix", prefix);
      // A null pTitle matches groups whose title is unset, so all three are counted.
      untitled.addParameter("String pTitle", null);
      assertEquals(3L, untitled.executeCount());
    }
  }
}
