package com.obvavik.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.FoundationException;
import com.obvavik.base.rule.GroupMediator;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.test.WebAppServer;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EditGroupTest {

  private static String project;

  private static String group;

  private static String manager;

  private static String contributor;

  @BeforeAll
  static void data() throws Exception {
    WebAppServer.start();
    String u = GroupTestData.unique();
    project = "eg" + u;
    group = project + "-team";
    long p = GroupTestData.group(project, "Project", null);
    long g = GroupTestData.group(group, "Team", "size=10|shape=round|");
    manager = "egm" + u;
    contributor = "egc" + u;
    long m = GroupTestData.member(manager, "");
    GroupTestData.membership(m, g, "manager");
    GroupTestData.membership(m, p, "manager");
    GroupTestData.membership(GroupTestData.member(contributor, ""), g, "contributor");
    assertTrue(p > 0);
  }

  @Test
  void editSettingsAndProperties() throws Exception {
    GroupTestData.SignedIn m = GroupTestData.signIn(manager);
    String path = "/ui/api/g/" + group + "/edit.xml";
    HttpResponse<String> res = m.post(path, Map.of("title", "New title", "description", "New description",
        "access", "member", "visibility", project, "property.color", "blue", "property.size", "12",
        "defaultproperty.size", "true"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<group-modification>"), res.body());
    assertTrue(res.body().contains("New title"), res.body());
    Map<String, Object> row = GroupTestData.row("SELECT * FROM groups WHERE name = ?", group);
    assertEquals("New title", row.get("title"));
    assertEquals("New description", row.get("description"));
    assertEquals("member", row.get("access"));
    assertEquals(project, row.get("controlgroupname"));
    // color set, shape kept, size reset to its default
    assertEquals("color=blue|shape=round|", row.get("properties"));

    // a bad value: 400 with the mediator's message, nothing changed
    res = m.post(path, Map.of("title", "Other title", "access", "everybody"));
    assertEquals(400, res.statusCode(), res.body());
    assertTrue(res.body().contains("Unknown access 'everybody'"), res.body());
    assertEquals("New title", GroupTestData.row("SELECT title FROM groups WHERE name = ?", group).get("title"));

    // no edit rights
    res = GroupTestData.signIn(contributor).post(path, Map.of("title", "Hacked"));
    assertEquals(403, res.statusCode(), res.body());
    assertEquals("New title", GroupTestData.row("SELECT title FROM groups WHERE name = ?", group).get("title"));
  }

  @Test
  void editAProject() throws Exception {
    HttpResponse<String> res = GroupTestData.signIn(manager).post("/ui/api/p/" + project + "/edit.xml",
        Map.of("description", "Edited project"));
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("<project-modification>"), res.body());
    assertEquals("Edited project", GroupTestData.row("SELECT description FROM groups WHERE name = ?", project).get("description"));
  }

  @Test
  void mediatorRules() throws Exception {
    try (Database db = Database.open()) {
      Group g = DatabaseQuery.getGroupByName(db, group);
      String before = g.getDescription();
      for (String[] bad : new String[][] {{"visibility", "nogroup-" + group}, {"commenting", "all"},
          {"template", "a/b"}}) {
        GroupMediator mediator = new GroupMediator(db);
        mediator.setTitle("Changed");
        switch (bad[0]) {
          case "visibility" -> mediator.setVisibility(bad[1]);
          case "commenting" -> mediator.setCommenting(bad[1]);
          default -> mediator.setTemplate(bad[1]);
        }
        assertThrows(FoundationException.class, () -> mediator.edit(g, true, false, false), bad[0]);
        assertEquals(before, g.getDescription());
        assertFalse("Changed".equals(g.getTitle()), bad[0]);
      }
      // only an administrator or a manager of the project may change the template
      GroupMediator template = new GroupMediator(db);
      template.setTemplate("other");
      FoundationException ex = assertThrows(FoundationException.class, () -> template.edit(g, false, false, false));
      assertTrue(ex.getMessage().contains("template"));
      assertTrue(template.edit(g, false, true, false));
      // the same value again changes nothing; properties are replaced only when edited
      GroupMediator same = new GroupMediator(db);
      same.setTemplate("other");
      same.setRelatedurl("");
      same.setProperty("x", "1");
      String props = g.getProperties();
      assertFalse(same.edit(g, true, false, false));
      assertEquals(props, g.getProperties());
      assertFalse(same.edit(g, true, false, true));
      assertEquals("x=1|", g.getProperties());
      assertNull(g.getRelatedURL());
    }
  }

}
