package com.obvavik.layout.util;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.nio.CharBuffer;

/**
 * A simple character output stream that will provide access to the underlying buffer.
 *
 */
public class CharResponse extends PrintWriter {

  private final CharBufferWriter buffer;

  public CharResponse() {
    // Auto-flush is on, so println, printf and format flush to the buffer.
    super(new CharBufferWriter(), true);
    // out is the writer given to super, and the cast keeps a typed reference to it.
    this.buffer = (CharBufferWriter)out;
  }

  public CharResponse(int size) {
    super(new CharBufferWriter(size), true);
    this.buffer = (CharBufferWriter)out;
  }

  /**
   * Convenience method
   * @return the data from as a new char array of exactly the correct size.
   */
  public final char[] toCharArray() {
    return this.buffer.toCharArray();
  }

  /**
   * @return a buffer to access the data directly. Contents will change if more data is written.
   */
  public final CharBuffer asBuffer() {
    return this.buffer.asBuffer();
  }

  /**
   * @return the number of characters currently in this output stream, and therefore the size of the buffer.
   */
  public final int size() {
    return this.buffer.size();
  }

  private static final class CharBufferWriter extends CharArrayWriter {
    public CharBufferWriter() {
      super();
    }

    public CharBufferWriter(int size) {
      super(size);
    }

    public CharBuffer asBuffer() {
      // Not read-only and shares the array: position 0, limit equal to the size when called.
      return CharBuffer.wrap(this.buf, 0, this.size());
    }
  }
}
