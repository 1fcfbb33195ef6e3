package com.obvavik.base.util;

import java.io.IOException;
import java.io.Reader;

/**
 * A reader giving a prefix, then the content of another reader, then a suffix; used to read a
 * sequence of XML elements as one document.
 */
public final class WrappingReader extends Reader {

  private final Reader reader;
  private final String prefix;
  private final String suffix;

  /**
   * Position in the prefix, then (past its length) in the suffix once the reader is done.
   */
  private int pos = 0;
  private boolean inner = false;
  private boolean done = false;

  public WrappingReader(Reader reader, String prefix, String suffix) {
    this.reader = reader;
    this.prefix = prefix;
    this.suffix = suffix;
  }

  @Override
  public int read(char[] buf, int off, int len) throws IOException {
    if (len == 0) return 0;
    if (!this.inner && !this.done) {
      if (this.pos < this.prefix.length()) return copy(this.prefix, buf, off, len);
      this.inner = true;
      this.pos = 0;
    }
    if (this.inner) {
      int n = this.reader.read(buf, off, len);
      if (n >= 0) return n;
      this.inner = false;
      this.done = true;
    }
    return this.pos < this.suffix.length() ? copy(this.suffix, buf, off, len) : -1;
  }

  private int copy(String s, char[] buf, int off, int len) {
    int n = Math.min(len, s.length() - this.pos);
    s.getChars(this.pos, this.pos + n, buf, off);
    this.pos += n;
    return n;
  }

  @Override
  public void close() throws IOException {
    this.reader.close();
  }

}
