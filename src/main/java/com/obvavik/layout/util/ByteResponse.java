package com.obvavik.layout.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * A simple byte output stream that will provide access to the underlying buffer.
 *
 */
public class ByteResponse extends ServletOutputStream {

  /**
   * Keeps all data in memory; the buffer grows with every write and has no limit.
   */
  private final ByteBufferOutputStream os;

  public ByteResponse() {
    this.os = new ByteBufferOutputStream();
  }

  public ByteResponse(int size) {
    this.os = new ByteBufferOutputStream(size);
  }

  @Override
  public final void write(int b) {
    this.os.write(b);
  }

  /**
   * @return a read-only buffer that contains the data from this output stream, starting at 0, and ending at {@code size()}.
   */
  public final ByteBuffer asBuffer() {
    return this.os.asBuffer();
  }

  /**
   * Convenience method
   * @return the data from as a new byte array of exactly the correct size.
   */
  public final byte[] toByteArray() {
    return this.os.toByteArray();
  }

  /**
   * @return the number of bytes currently in this output stream, and therefore the size of the buffer.
   */
  public final int size() {
    return this.os.size();
  }

  /**
   * Subclassed to reach the protected array, so a view can be made without copying it.
   */
  private static final class ByteBufferOutputStream extends ByteArrayOutputStream {
    public ByteBufferOutputStream() {
      super();
    }

    public ByteBufferOutputStream(int size) {
      super(size);
    }

    public ByteBuffer asBuffer() {
      // The view shares the array, and its limit is the size at the time of the call. A later
      // write that grows the array leaves this view on the old array.
      return ByteBuffer.wrap(this.buf, 0, super.size()).asReadOnlyBuffer();
    }
  }

  @Override
  public boolean isReady() {
    // Writes go to memory and never block, so the stream is always ready.
    return true;
  }

  @Override
  public void setWriteListener(WriteListener writeListener) {
    // no need, since isReady() returns always true
  }
}
