/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): only the members this program calls.
 */
package org.obvavik.diffx.load;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.diffx.DiffException;
import org.obvavik.diffx.config.DiffConfig;
import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.XMLTokenType;
import org.obvavik.diffx.token.impl.CharactersToken;
import org.obvavik.diffx.token.impl.MarkupToken;
import org.obvavik.diffx.xml.NamespaceSet;
import org.obvavik.diffx.xml.Sequence;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads an XML string as a sequence of start element, attribute (sorted by name), end element and
 * text tokens. The text of each text node is split by the text tokenizer, by default into runs of
 * whitespace, words and single punctuation characters.
 */
public class SAXLoader {

  private static final Pattern WORDS = Pattern.compile("\\s+|[^\\s\\p{P}\\p{S}]+|[\\p{P}\\p{S}]");

  /** Only the default configuration exists, so nothing in it changes how content is loaded. */
  private DiffConfig config = DiffConfig.getDefault();

  private TextTokenizer tokenizer = SAXLoader::words;

  public void setConfig(DiffConfig config) {
    this.config = config;
  }

  public void setTextTokenizer(TextTokenizer tokenizer) {
    this.tokenizer = tokenizer;
  }

  /**
   * @param xml The XML content
   * @return The tokens of the content
   * @throws DiffException If the content is not well-formed XML
   */
  public Sequence load(String xml) throws DiffException {
    Sequence sequence = new Sequence(NamespaceSet.noNamespace());
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new Handler(sequence));
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new DiffException("Unable to load XML: " + ex.getMessage(), ex);
    }
    return sequence;
  }

  private static List<TextToken> words(String text) {
    List<TextToken> tokens = new ArrayList<>();
    Matcher m = WORDS.matcher(text);
    while (m.find()) {
      tokens.add(new CharactersToken(m.group()));
    }
    return tokens;
  }

  /**
   * Adds the tokens to the sequence as the parser reports the document.
   */
  private final class Handler extends DefaultHandler {

    private final Sequence sequence;

    private final StringBuilder text = new StringBuilder();

    Handler(Sequence sequence) {
      this.sequence = sequence;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
      this.sequence.getNamespaces().add(uri, prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      flushText();
      this.sequence.add(new MarkupToken(XMLTokenType.START_ELEMENT, uri, localName, null));
      List<MarkupToken> attributes = new ArrayList<>(atts.getLength());
      for (int i = 0; i < atts.getLength(); i++) {
        attributes.add(new MarkupToken(XMLTokenType.ATTRIBUTE, atts.getURI(i), atts.getLocalName(i), atts.getValue(i)));
      }
      attributes.sort(Comparator.comparing(MarkupToken::getName));
      attributes.forEach(this.sequence::add);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      flushText();
      this.sequence.add(new MarkupToken(XMLTokenType.END_ELEMENT, uri, localName, null));
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      this.text.append(ch, start, length);
    }

    private void flushText() {
      if (!this.text.isEmpty()) {
        SAXLoader.this.tokenizer.tokenize(this.text.toString()).forEach(this.sequence::add);
        this.text.setLength(0);
      }
    }

  }

}
