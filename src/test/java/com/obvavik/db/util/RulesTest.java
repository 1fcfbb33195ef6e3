package com.obvavik.db.util;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.Scope;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of db.util and db.oauth.Scope, on objects that are not persistent.
 */
class RulesTest {

  @BeforeAll
  static void settings() {
    Settings.setConfigFolder(new File("src/main/webapp/WEB-INF/config"));
  }

  private static XLink xlink(String role, String status, boolean accepted, boolean authorOnly) {
    return new XLink() {
      private String props;
      @Override public String getContentRole() { return role; }
      @Override public String getStatus() { return status; }
      @Override public boolean isAccepted() { return accepted; }
      @Override public boolean isAuthorOnly() { return authorOnly; }
      @Override public String getProperties() { return this.props; }
      @Override public void setProperties(String p) { this.props = p; }
      @Override public Iterator<XLink> getReplyTos() { return List.<XLink>of().iterator(); }
      @Override public Collection<XLink> getRepliesCol() { return List.of(); }
    };
  }

  private static URI uri(String host, boolean external, Integer port, String path, XLink xlink) {
    Host h = host == null ? null : new Host() {
      @Override public String getName() { return host; }
      @Override public boolean isExternal() { return external; }
    };
    return new URI() {
      private String labels;
      @Override public String getScheme() { return "https"; }
      @Override public Host getHost() { return h; }
      @Override public Integer getPort() { return port; }
      @Override public String getPath() { return path; }
      @Override public boolean isFolder() { return false; }
      @Override public XLink getXLink() { return xlink; }
      @Override public String getLabels() { return this.labels; }
      @Override public void setLabels(String l) { this.labels = l; }
    };
  }

  @Test
  void flags() {
    assertEquals("a", Flags.add(null, 'a'));
    assertEquals("ab", Flags.add("ab", 'a'));
    assertEquals("b", Flags.remove("aba", 'a'));
    assertNull(Flags.remove("a", 'a'));
    assertEquals("b", Flags.remove("b", 'a'));
  }

  @Test
  void objectProperties() {
    Map<String, List<String>> map = ObjectProperties.toMap("a=x/||y|b=z|a=w|junk|");
    assertEquals(Map.of("a", List.of("x|y", "w"), "b", List.of("z")), map);
    Map<String, List<String>> ordered = new LinkedHashMap<>();
    ordered.put("a", List.of("x|y", "w"));
    ordered.put("b", List.of());
    assertEquals("a=x/||y|a=w|", ObjectProperties.toString(ordered));
    XLink xl = xlink("Comment", null, true, false);
    xl.setProperties("origpath=/o|");
    ObjectProperties.setXLinkProperty(xl, "label", List.of("l1"));
    ObjectProperties.setXLinkProperty(xl, "origpath", null);
    assertEquals("label=l1|", xl.getProperties());
  }

  @Test
  void labels() {
    assertArrayEquals(new String[] {"a", "b"}, Labels.toArray(" a, ,b "));
    assertEquals("a,b", Labels.labelsToCommaSeparated(new String[] {"a", "", "b"}));
    assertNull(Labels.labelsToCommaSeparated(new String[] {""}));
    assertFalse(Labels.labelsAreDifferent(new String[] {"a", "b"}, new String[] {"b", "a"}));
    assertTrue(Labels.labelsAreDifferent(null, new String[] {"a"}));
    assertFalse(Labels.labelsAreDifferent(null, new String[0]));
    URI uri = uri(null, false, null, "/ps/a", null);
    Labels.addLabels(uri, new String[] {"a", "b"});
    Labels.addLabels(uri, new String[] {"b", "c"});
    Labels.removeLabels(uri, new String[] {"a"});
    assertEquals("b,c", uri.getLabels());
    XLink xl = xlink("Comment", null, true, false);
    xl.setProperties("event-label=e|");
    Labels.addLabels(xl, new String[] {"x", "y"});
    Labels.removeLabels(xl, new String[] {"x"});
    assertArrayEquals(new String[] {"y"}, Labels.getLabels(xl));
    assertEquals(List.of("e"), Labels.getEventLabelsFromProperties(xl.getProperties()));
  }

  @Test
  void uris() {
    assertTrue(URIs.matchesPSSourcePath("/ps/ui/x"));
    assertFalse(URIs.matchesPSSourcePath("/ps/uri"));
    assertEquals("https://example.org:8443/ps/a.psml", URIs.getURIString(uri("example.org", false, 8443, "/ps/a.psml", null)));
    assertEquals("https://example.org/ps/a.psml", URIs.getURIString(uri("example.org", false, 443, "/ps/a.psml", null)));
    assertTrue(URIs.isExternal(uri("example.org", true, null, "/ps/a", null)));
    assertFalse(URIs.isExternal(uri("example.org", false, null, "/ps/a", null)));
    assertTrue(URIs.isExternal(uri(null, false, null, "/elsewhere", null)));
    assertTrue(URIs.isURLPSSource(uri("example.org", false, null, "/ps/ui/a", null)));
    assertFalse(URIs.canBeIndexedAsURL(uri("example.org", false, null, "/ps/ui/a", null)));
    assertTrue(URIs.canBeIndexedAsURL(uri("example.org", true, null, "/a", null)));
    XLink xl = xlink("Comment", null, true, false);
    xl.setProperties("origpath=/orig?q=1|");
    assertEquals("/orig?q=1", URIs.getURIPathForOutput(uri("example.org", true, null, "/a?b", xl)));
    assertEquals("/a", URIs.getURIPathForOutput(uri("example.org", true, null, "/a", xl)));
  }

  @Test
  void xlinks() {
    assertTrue(XLinks.isComment(xlink("archive-File Attachment", null, true, false)));
    assertFalse(XLinks.isComment(xlink("Documentation-Release", null, true, false)));
    assertTrue(XLinks.isComment(xlink("Documentation-Release", "Approved", true, false)));
    assertTrue(XLinks.isArchived(xlink("Archive", null, true, false)));
    assertFalse(XLinks.isArchived(xlink(null, null, true, false)));
    assertTrue(XLinks.isDraft(xlink("Comment", null, false, true)));
    assertFalse(XLinks.isDraft(xlink("Comment", null, true, true)));
    assertFalse(XLinks.isWorkflow(xlink("Workflow", null, true, false)));
    assertTrue(XLinks.isWorkflow(xlink("archive-Workflow", "Draft", true, false)));
    assertTrue(XLinks.isVersion(xlink("Documentation-Version", null, true, false)));
    assertTrue(XLinks.isEditNote(xlink("archive-Documentation-Note", null, true, false)));
    XLink root = xlink("Comment", null, true, false);
    assertSame(root, XLinks.getThreadRoot(root));
  }

  @Test
  void groups() {
    assertEquals("/ps/team/docs/", Groups.getDefaultPath(new com.obvavik.db.model.Group() {
      @Override public String getName() { return "team-docs"; }
    }));
  }

  @Test
  void scopes() {
    assertEquals(Set.of(Scope.OPENID, Scope.PROJECT_MANAGER, Scope.UNKNOWN), Scope.fromDelimitedString(" openid  project-manager bogus"));
    assertEquals(Set.of(), Scope.fromDelimitedString(null));
    assertEquals(Scope.UNKNOWN, Scope.fromString("EMAIL"));
    assertEquals("openid email project-manager", Scope.normalize(Set.of(Scope.PROJECT_MANAGER, Scope.EMAIL, Scope.OPENID)));
    assertEquals(Set.of(Scope.REVIEWER, Scope.OPENID),
        Scope.filterScopes(Set.of(Scope.REVIEWER, Scope.PROJECT_MANAGER, Scope.OPENID, Scope.APPROVER), Set.of(Scope.MANAGER, Scope.OPENID)));
    assertTrue(Scope.SERVER_GUEST.isLowerThan(Scope.SERVER_APPROVER));
    assertFalse(Scope.MANAGER.isLowerThan(Scope.MANAGER));
    assertFalse(Scope.GUEST.isLowerThan(Scope.PROJECT_MANAGER));
  }
}
