package com.obvavik.base.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes a small image of a document that fits in a box of the given width and height.
 */
public interface Thumbnail {

  /**
   * @param height the height of the box in pixels
   *
   * @throws IllegalArgumentException if the height cannot be used
   */
  void setHeight(int height) throws IllegalArgumentException;

  int getHeight();

  /**
   * @param width the width of the box in pixels
   *
   * @throws IllegalArgumentException if the width cannot be used
   */
  void setWidth(int width) throws IllegalArgumentException;

  int getWidth();

  /**
   * Writes the thumbnail of a document file.
   *
   * @return <code>true</code> if the thumbnail was written
   */
  boolean createThumbnail(File original, File thumbnail) throws IOException;

  /**
   * Writes the thumbnail of the document read from the stream (which the caller closes).
   *
   * @return <code>true</code> if the thumbnail was written
   */
  boolean createThumbnail(InputStream in, File thumbnail) throws IOException;

}
