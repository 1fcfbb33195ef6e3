package com.obvavik.ai.data;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jspecify.annotations.Nullable;

/**
 * Splits a PSML document into text chunks, fragment by fragment.
 *
 * <p>Rules:
 * <ul>
 *   <li>only the text inside fragments (<code>fragment</code>, <code>properties-fragment</code>,
 *   <code>xref-fragment</code>, <code>media-fragment</code>) is kept, under the fragment's id;</li>
 *   <li>block elements (paragraphs, headings, list items, ...) start a new line, and white space
 *   is collapsed within a line; a property gives a line "title: value";</li>
 *   <li>a fragment whose text is longer than {@link #MAX_LENGTH} characters is split into several
 *   chunks, at line ends, then sentence ends, then spaces, numbered from 0;</li>
 *   <li>a fragment with no text gives no chunk.</li>
 * </ul>
 */
public final class PSMLFragmentChunker {

  /** The longest chunk, in characters (about 250 tokens, what the embedding model reads). */
  public static final int MAX_LENGTH = 1000;

  /** The elements whose content starts on a line of its own. */
  private static final Set<String> BLOCKS = Set.of("para", "heading", "item", "block", "preformat",
      "title", "caption", "row", "property", "blockxref", "br");

  /**
   * @param reader the PSML document
   *
   * @return the chunks of its fragments, in document order
   *
   * @throws IOException if the document cannot be read or is not well-formed XML
   */
  public List<FragmentChunk> process(Reader reader) throws IOException {
    XMLInputFactory factory = XMLInputFactory.newFactory();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    List<FragmentChunk> chunks = new ArrayList<>();
    @Nullable String fragment = null;
    int depth = 0;
    StringBuilder text = new StringBuilder();
    try {
      XMLStreamReader xml = factory.createXMLStreamReader(reader);
      while (xml.hasNext()) {
        int event = xml.next();
        if (event == XMLStreamConstants.START_ELEMENT) {
          String name = xml.getLocalName();
          if (fragment == null) {
            if (name.endsWith("fragment")) {
              fragment = Objects.toString(xml.getAttributeValue(null, "id"), "");
              depth = 0;
              text.setLength(0);
            }
            continue;
          }
          depth++;
          if (BLOCKS.contains(name)) text.append('\n');
          if ("property".equals(name)) {
            String title = xml.getAttributeValue(null, "title");
            text.append(title != null ? title : xml.getAttributeValue(null, "name")).append(": ")
                .append(Objects.toString(xml.getAttributeValue(null, "value"), ""));
          }
        } else if (fragment != null && (event == XMLStreamConstants.CHARACTERS
            || event == XMLStreamConstants.CDATA || event == XMLStreamConstants.SPACE)) {
          text.append(xml.getText().replaceAll("\\s", " "));
        } else if (fragment != null && event == XMLStreamConstants.END_ELEMENT) {
          if (depth == 0) {
            split(fragment, text.toString(), chunks);
            fragment = null;
          } else {
            depth--;
            if (BLOCKS.contains(xml.getLocalName())) text.append('\n');
          }
        }
      }
      xml.close();
    } catch (XMLStreamException ex) {
      throw new IOException("Unable to parse PSML: " + ex.getMessage(), ex);
    }
    return chunks;
  }

  /**
   * Adds the chunks of the text of a fragment.
   */
  private static void split(String fragment, String text, List<FragmentChunk> chunks) {
    StringBuilder chunk = new StringBuilder();
    int sequence = 0;
    for (String line : text.split("\n")) {
      line = line.replaceAll("\\s+", " ").trim();
      boolean newLine = true;
      for (String piece : pieces(line)) {
        if (!chunk.isEmpty() && chunk.length() + 1 + piece.length() > MAX_LENGTH) {
          chunks.add(new FragmentChunk(fragment, sequence++, chunk.toString()));
          chunk.setLength(0);
        }
        if (!chunk.isEmpty()) chunk.append(newLine ? '\n' : ' ');
        chunk.append(piece);
        newLine = false;
      }
    }
    if (!chunk.isEmpty()) chunks.add(new FragmentChunk(fragment, sequence, chunk.toString()));
  }

  /**
   * @return the sentences of a line, each cut at spaces (or anywhere) to fit in a chunk.
   */
  private static List<String> pieces(String line) {
    List<String> pieces = new ArrayList<>();
    if (line.isEmpty()) return pieces;
    for (String sentence : line.split("(?<=[.!?])\\s+")) {
      while (sentence.length() > MAX_LENGTH) {
        int cut = sentence.lastIndexOf(' ', MAX_LENGTH);
        if (cut <= 0) cut = MAX_LENGTH;
        pieces.add(sentence.substring(0, cut));
        sentence = sentence.substring(cut).trim();
      }
      if (!sentence.isEmpty()) pieces.add(sentence);
    }
    return pieces;
  }
}
