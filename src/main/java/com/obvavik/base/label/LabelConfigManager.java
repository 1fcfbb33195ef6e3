package com.obvavik.base.label;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds the label configuration of a group: the file <code>label-config.xml</code> of its
 * template (owner directory).
 */
public final class LabelConfigManager {

  private LabelConfigManager() {}

  /**
   * @return the label configuration of the group (empty when its template has none).
   *
   * @throws IOException if the file cannot be read or is not well-formed XML
   */
  public static LabelConfig getLabelConfig(Group group) throws IOException {
    String template = group.getOwnerDirectory();
    File file = template != null ? new TemplateFiles(template).getFile("label-config.xml") : null;
    if (file == null) return new LabelConfig("");
    try {
      XMLHelpers.safeSAXParserFactory().newSAXParser().parse(file, new DefaultHandler());
    } catch (SAXException | ParserConfigurationException ex) {
      throw new IOException("Invalid label configuration " + file.getName() + ": " + ex.getMessage(), ex);
    }
    String xml = Files.readString(file.toPath(), StandardCharsets.UTF_8);
    return new LabelConfig(xml.replaceFirst("^\\uFEFF?\\s*<\\?xml[^>]*\\?>\\s*", ""));
  }

}
