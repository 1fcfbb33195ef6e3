package com.obvavik.display;

import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds the cover of a PSML document: the first property named "cover" of the document. Its
 * value may be a background colour (<code>#rrggbb</code>) and it may hold a link to an image
 * (an <code>xref</code> or <code>image</code> element with a <code>uriid</code>), e.g.
 * <pre>{@code <property name="cover" value="#336699"><xref uriid="42"/></property>}</pre>
 */
public final class CoverResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(CoverResolver.class);

  private CoverResolver() {}

  /**
   * The cover of a document: an image, a background colour, both or neither.
   */
  public record Cover(@Nullable URI image, @Nullable String backgroundColor) {
  }

  /**
   * @return the cover of the URI; an empty cover for documents that are not PSML or have none
   *
   * @throws DatabaseException if the cover image cannot be looked up
   * @throws URIException      if the URI is not a document of this server
   */
  public static Cover resolve(Database db, URI uri) throws DatabaseException, URIException {
    if (!URIRule.isPSML(uri)) return new Cover(null, null);
    File psml = InternalURIFetcher.toDocumentFile(uri);
    if (!psml.isFile()) return new Cover(null, null);
    CoverHandler handler = new CoverHandler();
    try {
      XMLHelpers.safeSAXParserFactory().newSAXParser().parse(psml, handler);
    } catch (CoverFound ex) {
      // The cover property has been read, the rest of the document is not needed.
    } catch (SAXException | IOException | ParserConfigurationException ex) {
      LOGGER.warn("Unable to read the cover of URI {}", uri.getId(), ex);
    }
    URI image = Strings.isDigits(handler.uriid) && handler.uriid.length() < 19 ? DatabaseQuery.getURIById(db, Long.parseLong(handler.uriid)) : null;
    String color = handler.color != null && handler.color.matches("#[0-9a-fA-F]{6}") ? handler.color.toLowerCase() : null;
    return new Cover(image, color);
  }

  /** Stops the parse once the cover property is closed. */
  private static final class CoverFound extends SAXException {
    private static final long serialVersionUID = 1L;
  }

  private static final class CoverHandler extends DefaultHandler {

    private boolean inCover = false;

    private @Nullable String color;

    private @Nullable String uriid;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
      if (!this.inCover && "property".equals(qName) && "cover".equals(atts.getValue("name"))) {
        this.inCover = true;
        this.color = atts.getValue("value");
      } else if (this.inCover && this.uriid == null && ("xref".equals(qName) || "image".equals(qName))) {
        this.uriid = atts.getValue("uriid");
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if (this.inCover && "property".equals(qName)) throw new CoverFound();
    }

  }

}
