/*
 * Builds comment threads and authenticators with raw SQL through TestDB, then reads them back with
 * Discussion and Authenticators. Each comment is an xlink row joined to a group; its role, its
 * accepted and author-only flags, and its group decide which load method returns it.
 */
package com.obvavik.db;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Authenticators;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Loading comment threads and authenticators.
 */
class QueryTest {

  @BeforeAll
  static void setup() throws Exception {
    TestDB.setup();
  }

  /**
   * Inserts one xlink stamped with the current time and links it to a group; replyTo is null for a
   * thread root.
   */
  private static long xlink(long group, Long replyTo, long member, String role, boolean accepted, boolean authorOnly, String title)
      throws Exception {
    long id = TestDB.insert("INSERT INTO xlink (replytoid, memberid, contentrole, accepted, authoronly, contenttitle, xlinkdate)"
        + " VALUES (?, ?, ?, ?, ?, ?, ?) RETURNING xlinkid", replyTo, member, role, accepted, authorOnly, title,
        new Timestamp(System.currentTimeMillis()));
    TestDB.insert("INSERT INTO xlink_group (xlinkid, groupid) VALUES (?, ?) RETURNING xlinkid", id, group);
    return id;
  }

  /**
   * Maps model objects to their ids so lists compare as plain numbers.
   */
  private static List<Long> ids(Collection<? extends DBObject> objects) {
    return objects.stream().map(DBObject::getId).toList();
  }

  @Test
  void discussion() throws Exception {
    String name = "thread-" + TestDB.unique();
    long m = TestDB.member(name);
    long g = TestDB.group(name);
    long other = TestDB.group(name + "-other");
    long root = xlink(g, null, m, "Comment", true, false, "Root");
    long r1 = xlink(g, root, m, "Comment", true, false, "R1");
    long r2 = xlink(g, root, m, "archive-Comment", true, false, "R2");
    long r3 = xlink(g, root, m, "Comment", true, false, "R3");
    long r4 = xlink(g, root, m, "Comment", false, false, "R4");
    long draft = xlink(g, root, m, "Comment", false, true, "Draft");
    // Linked to the other group, so a discussion limited to group name leaves it out.
    xlink(other, root, m, "Comment", true, false, "Elsewhere");
    // A URI, a locator for it, and a link from the root xlink let loadUri find the thread's
    // document.
    long uri = TestDB.insert("INSERT INTO uri (scheme, path, folder) VALUES ('https', ?, false) RETURNING uriid", "/ps/" + name + ".psml");
    long locator = TestDB.insert("INSERT INTO locator (uriid) VALUES (?) RETURNING locatorid", uri);
    TestDB.insert("INSERT INTO locatorforxlink (xlinkid, locatorid) VALUES (?, ?) RETURNING locatorforxlinkid", root, locator);
    long archivedRoot = xlink(g, null, m, "archive-Comment", true, false, "Old");
    long q1 = xlink(g, archivedRoot, m, "Comment", true, false, "Q1");
    xlink(g, archivedRoot, m, "Comment", true, false, "Q2");
    long lone = xlink(g, null, m, "archive-Comment", true, false, "Lone");

    try (Database db = Database.open()) {
      Discussion d = new Discussion(root, List.of(name));
      // Only accepted replies with the plain Comment role are loaded: R2 has the archive role, R4
      // and Draft are not accepted, and Elsewhere is in another group, leaving R1 and R3.
      d.loadAllComments(db, 10);
      assertEquals(root, d.getRootComment().getId());
      assertEquals(List.of(r1, r3), ids(d.getReplies()));
      assertEquals(r3, d.getLastReply().getId());
      assertEquals(r3, d.getLastCommentID());
      // The discussion title comes from the last reply, R3.
      assertEquals("R3", d.getTitle());
      assertEquals(2, d.getReplyCount());
      Member member = DatabaseQuery.getMemberById(db, m);
      // The unaccepted author-only reply becomes the member's draft.
      d.loadDraftComment(db, member);
      assertEquals(draft, d.getDraftReply().getId());
      d.loadUri(db, null);
      assertEquals(uri, d.getUri().getId());
      assertEquals(List.of(g), ids(DatabaseQuery.getGroupsByURIReverseXRefsComments(db, uri)));

      Discussion moderated = new Discussion(root, List.of(name));
      moderated.setForModeration(true);
      // For moderation the archive load also returns the archived and the unaccepted replies, but
      // still not the author-only draft or the other group's reply.
      moderated.loadArchiveComments(db, 10);
      assertEquals(List.of(r1, r2, r3, r4), ids(moderated.getReplies()));

      // the root of this thread is archived, so only its first reply is loaded
      Discussion archived = new Discussion(archivedRoot, List.of(name));
      archived.loadFirstComment(db);
      assertNull(archived.getRootComment());
      assertEquals(List.of(q1), ids(archived.getReplies()));
      XLink reply = DatabaseQuery.getXLinkById(db, q1);
      // The xlink relation works both ways: reply to root through getReplyTos, root to reply
      // through getRepliesCol.
      assertEquals(archivedRoot, reply.getReplyTos().next().getId());
      assertEquals(q1, DatabaseQuery.getXLinkById(db, archivedRoot).getRepliesCol().iterator().next().getId());

      // an archived root without replies is its own last comment, with no reply
      Discussion alone = new Discussion(lone, List.of(name));
      alone.loadLastComment(db, true);
      assertEquals(lone, alone.getLastCommentID());
      assertEquals(0, alone.getReplyCount());
    }
  }

  @Test
  void authenticators() throws Exception {
    String name = "auth-" + TestDB.unique();
    long m = TestDB.member(name);
    byte[] credential = name.getBytes(StandardCharsets.UTF_8);
    String sql = "INSERT INTO authenticator (memberid, type, verified, publicid, credentialid) VALUES (?, ?, ?, ?, ?)"
        + " RETURNING authenticatorid";
    // Both authenticators belong to one member; only the first is verified, of type webauthn, with
    // a credential id taken from the name.
    long verified = TestDB.insert(sql, m, "webauthn", true, name + "-1", credential);
    long unverified = TestDB.insert(sql, m, "totp", false, name + "-2", new byte[] {1, 2});
    try (Database db = Database.open()) {
      // The ids are sorted, so the listing's order does not matter.
      assertEquals(List.of(verified, unverified), ids(Authenticators.listAuthenticatorsForMember(db, m)).stream().sorted().toList());
      assertEquals(List.of(unverified), ids(Authenticators.listAuthenticatorsForMemberType(db, m, "totp")));
      assertEquals(List.of(verified), ids(Authenticators.listVerifiedAuthenticatorsForMember(db, m)));
      // Lookup by credential id returns only verified webauthn entries, here the first one.
      assertEquals(List.of(verified), ids(Authenticators.listVerifiedWebauthnAuthenticatorsByCredentialId(db, credential)));
      Authenticator a = Authenticators.getVerifiedAuthenticatorForMemberCredentialId(db, m, credential);
      assertEquals(verified, a.getId());
      // Another member id with the same credential gives null.
      assertNull(Authenticators.getVerifiedAuthenticatorForMemberCredentialId(db, m + 1, credential));
      assertEquals(unverified, Authenticators.getAuthenticator(db, m, name + "-2").getId());
      assertEquals(unverified, Authenticators.getUnverifiedAuthenticator(db, m, name + "-2").getId());
      // The verified authenticator is not returned by the unverified lookup.
      assertNull(Authenticators.getUnverifiedAuthenticator(db, m, name + "-1"));
    }
  }
}
