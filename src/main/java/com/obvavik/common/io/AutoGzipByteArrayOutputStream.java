package com.obvavik.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A non-synchronized ByteArrayOutputStream that automatically GZIPs the data it stores
 * if it exceeds a certain size. Note that the compressed stream can grow to a larger
 * size than the original data.
 */
public final class AutoGzipByteArrayOutputStream extends OutputStream {

  /**
   * Default gzip threshold
   */
  public static final int DEFAULT_GZIP_THRESHOLD = 1000;

  /**
   * Minimum size needed before compression is used
   */
  private final int threshold;

  /**
   * Target buffer that may be a byte array output stream (buffer)
   * or a gzip output stream that pipes to a buffer (out).
   */
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);

  /**
   * Current output stream if you want to write directly to this stream.
   * Which is either the buffer. or a gzip stream linked to the buffer.
   */
  private OutputStream out = this.buffer;

  /**
   * How many bytes were written uncompressed if you will need to know this.
   */
  private int count = 0;

  /**
   * Is the content compressed?
   */
  private boolean isCompressed;

  /**
   * Uses the default threshold of 1,000 bytes.
   */
  public AutoGzipByteArrayOutputStream() {
    this.threshold = DEFAULT_GZIP_THRESHOLD;
  }

  /**
   * Uses the specified threshold.
   *
   * @param threshold the number of bytes before switching to GZIP.
   */
  public AutoGzipByteArrayOutputStream(int threshold) {
    this.threshold = threshold;
  }

  @Override
  public void write(int b) throws IOException {
    // The mode is decided before the byte is written, so the byte that crosses the threshold
    // already goes into the gzip stream.
    ensureCompression(this.count + 1);
    this.out.write(b);
    this.count++;
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // A negative length would lower the count and could hold it below the threshold.
    if (len < 0) throw new IllegalArgumentException();
    // The check uses the total after this write, so a single large write that crosses the
    // threshold is compressed whole.
    ensureCompression(this.count + len);
    this.out.write(b, off, len);
    this.count += len;
  }

  /**
   * Ensure the compression mode is on of we need to use the buffer.
   *
   * @param length The length of the data to be written.
   * @throws IOException If an error occurs while compressing the data.
   */
  private void ensureCompression(int length) throws IOException {
    // A negative threshold never compresses. Once compressed, the stream never switches back to
    // plain buffering.
    if (!this.isCompressed &&
        this.threshold >= 0 &&
        length > this.threshold) {
      // The bytes buffered so far are replayed into the new gzip stream, so the buffer holds one
      // gzip stream of all content from the first byte. With threshold 1000, 990 buffered bytes
      // and a write of 20, the total is 1010, so the 990 are replayed before the 20.
      final byte[] initial = this.buffer.toByteArray();
      this.buffer = new ByteArrayOutputStream(256);
      this.out = new GZIPOutputStream(this.buffer);
      this.out.write(initial);
      this.isCompressed = true;
    }
  }

  /**
   * @return The threshold to GZIP compression.
   */
  public int getThreshold() {
    return this.threshold;
  }

  /**
   * @return true if the data has been compressed in memory.
   */
  public boolean isCompressed() {
    return this.isCompressed;
  }

  /**
   * <b>Caution:</b> This method only returns the content buffered. If content was compressed use {@link #isCompressed()}
   * to check if you need to decompress the content.
   *
   * @see ByteArrayOutputStream#toByteArray()
   */
  public byte[] toByteArray() {
    // While compressed, this holds only what the gzip stream has pushed so far; the data is
    // complete only after close.
    return this.buffer.toByteArray();
  }

  /**
   * If gzipped this will return the gzipped size.
   *
   * @see ByteArrayOutputStream#size()
   */
  public int size() {
    return this.buffer.size();
  }

  /**
   * @return The uncompressed buffer size.
   */
  public int fullSize() {
    return this.count;
  }

  @Override
  public void flush() throws IOException {
    this.out.flush();
  }

  /**
   * Will finish compression and close the out stream.
   *
   * @throws IOException If an error occurs compressing the data.
   */
  public void close() throws IOException {
    // finish writes the remaining deflated data and the gzip trailer into the buffer.
    if (this.out instanceof GZIPOutputStream gzipOutputStream) {
      gzipOutputStream.finish();
    }
    this.out.close();
  }
}
