package com.obvavik.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Handler for retrieving example notification XMl.
 */
@Requires(group = true, parameters = "name")
public class SampleCustomXML implements Generator, SingleCheck {

  public SampleCustomXML() {}

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    Group group = req.getGroup();
    String name = req.getParameter(StandardParameters.name);
    assert name != null;
    assert group != null;

    // Output is buffered so a parse failure part-way through sends only the error, not partial
    // XML.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No, false);
    xml.openElement("notifications");
    List<File> samples = new ArrayList<>();

    String template = GroupRule.getTemplate(group);
    TemplateFiles projectFiles = new TemplateFiles(template);
    // Picks up every ".xml" file in the template's notification folder whose name starts with the
    // requested name.
    collect(projectFiles.getFile("notification"), samples, name);

    for (File sample : samples) {
      // skip the main sample file
      if (sample.getName().equals(name + ".xml")) {
        continue;
      }

      // Use the rest of the file name as the description
      String description = sample.getName()
          .substring(name.length()+1, sample.getName().length() - 4)
          .replace("_", " ");

      // The stream is always closed; a parse failure stops at that file and discards what was
      // buffered.
      InputStream in = sample.toURI().toURL().openStream();
      SampleXML.SampleHandler handler = new SampleXML.SampleHandler(xml, req.getHttpServletRequest(), description);
      try {
        XMLHelpers.parse(in, handler);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse sample XML: " + ex.getMessage());
        return;
      } finally {
        in.close();
      }
    }
    xml.closeElement();
    XMLWriter out = res.getXMLWriter();
    out.writeXML(xml.toString());
  }

  /**
   * Collects all sample xml files in the specified directory that match the specified prefix.
   *
   * @param dir        the directory to scan for sample xml files, may be null
   * @param samples    the list to add matching files to
   * @param prefix     the filename prefix to match
   */
  private static void collect(@Nullable File dir, List<File> samples, String prefix) {
    if (dir != null && dir.exists() && dir.isDirectory()) {
      // listFiles returns null on an I/O error, which is treated as no samples; file order is not
      // guaranteed.
      File[] files = dir.listFiles((d, name) -> name.endsWith(".xml") && name.startsWith(prefix));
      if (files != null) {
        samples.addAll(Arrays.asList(files));
      }
    }
  }

}
