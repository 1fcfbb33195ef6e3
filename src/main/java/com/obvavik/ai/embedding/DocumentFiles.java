package com.obvavik.ai.embedding;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jspecify.annotations.Nullable;

/**
 * Reads the file of a PSML document for the references.
 */
final class DocumentFiles {

  private DocumentFiles() {}

  /**
   * @return a reader on the file, or <code>null</code> if the file is gone
   */
  static @Nullable Reader open(@Nullable File file) throws EmbeddingException {
    if (file == null || !file.isFile()) return null;
    try {
      return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      throw new EmbeddingException("Unable to read " + file, ex);
    }
  }

  /**
   * @return the last modified date of the file (the epoch when it is gone)
   */
  static LocalDateTime lastModified(@Nullable File file) {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(file != null ? file.lastModified() : 0), ZoneId.systemDefault());
  }

  /**
   * @return the type of the PSML document: the "type" attribute of its root element, "default"
   *         when it has none or the file cannot be read
   */
  static String documentType(@Nullable File file) {
    try (Reader r = open(file)) {
      if (r == null) return "default";
      XMLInputFactory factory = XMLInputFactory.newFactory();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      XMLStreamReader xml = factory.createXMLStreamReader(r);
      xml.nextTag();
      String type = xml.getAttributeValue(null, "type");
      return type != null && !type.isEmpty() ? type : "default";
    } catch (IOException | EmbeddingException | XMLStreamException ex) {
      return "default";
    }
  }
}
