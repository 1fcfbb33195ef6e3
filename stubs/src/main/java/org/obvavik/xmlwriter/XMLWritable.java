/*
 * Stand-in for the maker's XML writer library (org.obvavik.xmlwriter): only the members this
 * program calls.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * An object that writes itself as XML.
 */
public interface XMLWritable {

  void toXML(XMLWriter xml) throws IOException;

}
