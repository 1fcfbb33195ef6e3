package com.obvavik.base.rule;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jspecify.annotations.Nullable;

/**
 * Gives access to the content of a URI. Close it once done with the content.
 */
public interface URIFetcher extends Closeable {

  /**
   * @return the file holding the content, or <code>null</code> if there is none
   */
  @Nullable File getFile();

  /**
   * @return the media type of the content
   */
  String getContentType();

  /**
   * @return when the content was last modified, in milliseconds since the epoch (0 if unknown)
   */
  long getLastModified();

  /**
   * @return the outcome of the fetch
   */
  URIFetcherStatus getStatus();

  /**
   * @return a message describing the status
   */
  String getStatusMessage();

  /**
   * @return a new stream on the content; the caller closes it
   *
   * @throws IOException if the content cannot be read
   */
  InputStream getContent() throws IOException;

}
