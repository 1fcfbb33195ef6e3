package com.obvavik.common.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * An OutputStream with the following characteristics:
 * <ul>
 *   <li>Default size is 1,024 bytes</li>
 *   <li>Automatically switch to GZIP mode if the content is more than 1,024 bytes</li>
 *   <li>Notifies clients when switching to GZip</li>
 * </ul>
 */
public abstract class AutoGzipOutputStream extends FilterOutputStream {

  /**
   * Default size in memory before compression is applied.
   */
  public static final int DEFAULT_GZIP_THRESHOLD = 1024;

  /**
   * Minimum size needed before compression is used
   */
  private final int threshold;

  /**
   * The content being built as a Gzip stream or a byte array output stream.
   */
  private OutputStream filter;

  /**
   * The number of bytes written so far.
   */
  private int count = 0;

  /**
   * Whether the output is gzipped
   */
  private boolean isCompressed;

  /**
   * Uses the default threshold of 1,024 bytes.
   *
   * @param out the original output stream
   */
  protected AutoGzipOutputStream(OutputStream out) {
    this(out, DEFAULT_GZIP_THRESHOLD);
  }

  /**
   * Creates a new <code>AutoGzipOutputStream</code> with the specified output
   * <code>OutputStream</code> and GZIP threshold.
   *
   * @param out       the original output stream
   * @param threshold the number of bytes before switching to GZIP.
   */
  protected AutoGzipOutputStream(OutputStream out, int threshold) {
    super(out);
    this.threshold = threshold;
    // A negative threshold writes straight to the wrapped stream. Otherwise content stays in
    // memory until the threshold is passed or finish is called.
    if (threshold >= 0)
      this.filter = new ByteArrayOutputStream(DEFAULT_GZIP_THRESHOLD);
    else
      this.filter = out;
  }

  /**
   * Writes the specified byte, switching to GZIP first if the threshold is exceeded.
   *
   * @param b the byte to be written.
   * @throws IOException if an I/O error occurs.
   */
  @Override
  public void write(int b) throws IOException {
    // The count changes only after the write returns, so a failed write leaves it as it was.
    final int updateCount = count + 1;
    ensureCompression(updateCount);
    this.filter.write(b);
    this.count = updateCount;
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array starting at offset
   * <code>off</code>, switching to GZIP first if the threshold is exceeded.
   *
   * @param b      the data.
   * @param off    the start offset in the data.
   * @param len    the number of bytes to write.
   * @exception IOException if an I/O error occurs.
   */
  @Override
  public void write(byte b[], int off, int len) throws IOException {
    // Rejected before the count changes, since a negative length would lower it.
    if (len < 0) throw new IllegalArgumentException("Length must be greater than 0");
    final int updateCount = this.count + len;
    ensureCompression(updateCount);
    this.filter.write(b, off, len);
    this.count = updateCount;
  }

  /**
   * Ensure the compression mode is on of we need to use the buffer.
   *
   * @param length The length of the data to be written.
   * @throws IOException If an error occurs while compressing the data.
   */
  private void ensureCompression(int length) throws IOException {
    if (!this.isCompressed
             && this.threshold >= 0
             && length > this.threshold) {
      // This cast holds because this branch needs a non-negative threshold, and then the filter is
      // a ByteArrayOutputStream until this switch.
      final byte[] initial = ((ByteArrayOutputStream)this.filter).toByteArray();
      // The gzip stream wraps the underlying stream directly. Buffered bytes are replayed into it
      // so the receiver sees one gzip stream from the first byte.
      this.filter = new GZIPOutputStream(this.out);
      this.filter.write(initial);
      this.isCompressed = true;
      // This runs after the gzip header and the replayed bytes may already have reached the
      // wrapped stream. It runs before the byte that crossed the threshold is written, with
      // isCompressed already true.
      switchToGzip();
    }
  }

  /**
   * Subclasses can override this to implement behaviour once the content is gzipped.
   */
  public abstract void switchToGzip();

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
   * @return The uncompressed buffer size.
   */
  public int size() {
    return this.count;
  }

  /**
   * We can't flush the output since we need to keep the GZIP stream open sometimes. So we never flush the content.
   * Call {@link #finish()} once you are done writing to the stream.
   */
  @Override
  public void flush() { }

  /**
   * Finishes the GZIP stream, or writes the buffered content to the underlying stream.
   *
   * @throws IOException If an error occurs writing the data.
   */
  public void finish() throws IOException {
    // Below the threshold nothing reaches the wrapped stream until this is called. In gzip mode
    // this writes the trailer. With a negative threshold everything was written already.
    if (this.filter instanceof GZIPOutputStream) {
      GZIPOutputStream gos = (GZIPOutputStream)this.filter;
      gos.finish();
    } else if (this.filter != this.out && this.filter instanceof ByteArrayOutputStream) {
      ByteArrayOutputStream bos = (ByteArrayOutputStream)this.filter;
      byte[] content = bos.toByteArray();
      this.out.write(content);
    }
  }

  /**
   * Closes the current filter stream.
   *
   * @throws IOException If an error occurs closing the stream.
   */
  @Override
  public void close() throws IOException {
    // In buffered mode finish must be called first or the content is never sent. The buffer wraps
    // nothing, so the wrapped stream is then closed as well.
    this.filter.close();
    if (this.filter != this.out && this.filter instanceof ByteArrayOutputStream) this.out.close();
  }

}
