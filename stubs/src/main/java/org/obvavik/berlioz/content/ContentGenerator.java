/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz): only the members this program
 * calls, written from its callers.
 */
package org.obvavik.berlioz.content;

import java.io.IOException;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Produces the XML content of a service; one instance serves every request.
 */
public interface ContentGenerator {

  void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException;

}
