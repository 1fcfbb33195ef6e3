package com.obvavik.common.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jspecify.annotations.Nullable;

/**
 * A file resource that can be resolved, possibly contains already some content, and
 * can lazy-load its content from the specified file.
 */
public final class Resource {

  private final File file;
  private byte @Nullable [] content = null;

  public Resource(File file) {
    this.file = file;
  }

  public File getFile() {
    return this.file;
  }

  public byte @Nullable [] getContent() {
    return this.content;
  }

  /**
   * @return An input stream of either the already loaded content or an input stream on the file
   *
   * @throws IOException If the content can't be read.
   */
  public InputStream streamContent() throws IOException {
    // Content that was loaded or set takes precedence over the file, even if the file has changed
    // since. The caller closes the stream.
    if (this.content != null)
      return new ByteArrayInputStream(this.content);
    return new FileInputStream(this.file);
  }

  public void setContent(byte @Nullable [] binaryContent) {
    this.content = binaryContent;
  }

  public boolean loadContent() {
    try {
      // The whole file is read into memory. On failure the exception is dropped, the previous
      // content is kept and false is returned.
      this.content = java.nio.file.Files.readAllBytes(this.file.toPath());
      return true;
    } catch (IOException ex) {
      return false;
    }
  }

}
