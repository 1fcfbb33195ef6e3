/*
 * Runs the notification sample generators directly, over servlet-request doubles, and checks the
 * XML they write, including the generator status and error message for an unknown sample. It also
 * drives SampleXML.SampleHandler through XMLHelpers.parse to see how the root attributes of a
 * sample are rewritten from the global settings and from the request's host. The server is started
 * before all tests, and the group used by customSamples is inserted with SQL and read back through
 * GroupRule. handlerAttributes works on a temporary copy of the global settings file and points
 * the config folder back in a finally block. text() removes whitespace between tags so prefix
 * checks ignore indentation.
 */
package com.obvavik.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.ServletDoubles;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.group.GroupTestData;
import com.obvavik.layout.ui.BerliozGeneratorRequest;
import com.obvavik.layout.ui.BerliozGeneratorResponse;
import com.obvavik.test.WebAppServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

class SampleXMLTest {

  @BeforeAll
  static void data() throws Exception {
    WebAppServer.start();
  }

  @Test
  void sample() throws Exception {
    // the generator as the layout adaptor runs it (its admin service asks for the licence, which
    // is not set): no email domain set gives the website address;
    // the host of the request with the website's scheme, port and prefix
    SampleXML generator = new SampleXML();
    // No group is set for the main sample; the request double answers getServerName with
    // "localhost".
    BerliozGeneratorResponse out = run(generator, "welcome", null);
    assertEquals(GeneratorStatus.OK, out.getStatus());
    // The sample's own member data follows the two root attributes.
    assertTrue(text(out).startsWith("<notification name=\"welcome\" emaildomain=\"localhost\" "
        + "hosturl=\"http://localhost:8080/ps\"><member id=\"1\" username=\"jsmith\""), text(out));
    out = run(generator, "nosuchsample", null);
    // An unknown sample name sets NOT_FOUND with the name in the message rather than throwing.
    assertEquals(GeneratorStatus.NOT_FOUND, out.getStatus());
    assertEquals("Invalid notification sample name nosuchsample", out.getErrorMessage());
  }

  @Test
  void customSamples() throws Exception {
    String name = "sx" + GroupTestData.unique() + "-team";
    // The group needs an owner directory and public access; it is then read back as a Group model
    // for req.setGroup.
    GroupTestData.insert("INSERT INTO groups (name, ownerdirectory, access) VALUES (?, 'acme', 'public') RETURNING groupid", name);
    Group group;
    try (Database db = Database.open()) {
      group = GroupRule.getGroup(db, name);
    }
    // the template's welcome.xml is the main sample and left out
    String xml = text(run(new SampleCustomXML(), "welcome", group));
    assertTrue(xml.startsWith("<notifications><notification name=\"welcome\" emaildomain=\"localhost\" "
        + "hosturl=\"http://localhost:8080/ps\" description=\"new partner\"><member id=\"2\""), xml);
    // Splitting on "<notification " leaves one more piece than matches, for example
    // "a<notification b" gives two pieces, so exactly one custom sample is written.
    assertEquals(1, xml.split("<notification ").length - 1, xml);
  }

  @Test
  void handlerAttributes(@TempDir Path tmp) throws Exception {
    File config = Settings.getConfigFolder();
    // Only the global settings file is copied, so Settings.set below writes to the temporary
    // folder.
    Files.copy(new File(config, SettingsFile.GLOBAL.filename()).toPath(), tmp.resolve(SettingsFile.GLOBAL.filename()));
    Settings.setConfigFolder(tmp.toFile());
    try {
      String xml = "<x:notification xmlns:x=\"urn:x\" name=\"n\" emaildomain=\"old\" hosturl=\"old\" description=\"old\">"
          + "<item emaildomain=\"kept\">a &amp; b</item></x:notification>";
      // emailDomain "pshosts" stands for the website address; the port is left out when it is the scheme's default
      Settings.set(SettingsFile.GLOBAL, "emailDomain", "pshosts");
      Settings.set(SettingsFile.GLOBAL, "webSitePort", "80");
      // The namespace prefix is dropped, the sample's description is kept, both attributes are
      // rewritten from the settings and the request's host, port 80 does not show in hosturl, and
      // the child's emaildomain and its escaped ampersand pass unchanged.
      assertEquals("<notification name=\"n\" description=\"old\" emaildomain=\"localhost\" hosturl=\"http://example.net/ps\">"
          + "<item emaildomain=\"kept\">a &amp; b</item></notification>", copy(xml, null));
      // the sender domain wins over the email domain; a description given replaces the sample's
      Settings.set(SettingsFile.GLOBAL, "emailDomain", "mail.example.org");
      // A plain emailDomain value is used as given.
      assertTrue(copy(xml, null).contains("emaildomain=\"mail.example.org\""));
      Settings.set(SettingsFile.GLOBAL, "emailSenderDomain", "sender.example.org");
      // With a description given, description comes after the rewritten attributes.
      assertTrue(copy(xml, "custom").startsWith("<notification name=\"n\" emaildomain=\"sender.example.org\" "
          + "hosturl=\"http://example.net/ps\" description=\"custom\">"), copy(xml, "custom"));
      // malformed XML, and a DTD (which could reach other files), fail the parse
      assertThrows(FoundationException.class, () -> copy("<notification>", null));
      assertThrows(FoundationException.class, () -> copy("<!DOCTYPE n [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><n>&e;</n>", null));
    } finally {
      // Restored even when an assertion fails, so later tests read the shipped settings.
      Settings.setConfigFolder(config);
    }
  }

  private static BerliozGeneratorResponse run(Generator generator, String name, Group group) throws Exception {
    BerliozGeneratorRequest req = new BerliozGeneratorRequest(ServletDoubles.request(Map.of("getServerName", "localhost")));
    req.putParameters(Map.of("name", name));
    req.setGroup(group);
    BerliozGeneratorResponse res = new BerliozGeneratorResponse(new XMLStringWriter(XML.NamespaceAware.No, false));
    generator.process(req, res);
    return res;
  }

  private static String text(BerliozGeneratorResponse res) {
    // Whitespace between tags is removed, for example ">\n  <" becomes "><".
    return res.getXMLWriter().toString().replaceAll(">\\s+<", "><");
  }

  private static String copy(String xml, String description) throws Exception {
    XMLStringWriter out = new XMLStringWriter(XML.NamespaceAware.No, false);
    // The handler sees the request host "example.net"; a null description keeps the sample's own.
    XMLHelpers.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
        new SampleXML.SampleHandler(out, ServletDoubles.request(Map.of("getServerName", "example.net")), description));
    return out.toString();
  }

}
