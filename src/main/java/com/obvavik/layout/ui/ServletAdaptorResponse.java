package com.obvavik.layout.ui;

import com.obvavik.layout.util.ByteResponse;
import com.obvavik.layout.util.CharResponse;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.jspecify.annotations.Nullable;

/**
 * Wraps a servlet response and holds the data, status, cookies and redirect written to it.
 */
public final class ServletAdaptorResponse extends HttpServletResponseWrapper {

  /**
   * Character buffer
   */
  private @Nullable CharResponse charOut = null;

  /**
   * Byte buffer
   */
  private @Nullable ByteResponse byteOut = null;

  /**
   * HTTP Content type.
   */
  private String contentType;

  /**
   * Size of the buffer
   */
  private int bufferSize = 0;

  /**
   * Character set for the data.
   */
  private Charset charset = StandardCharsets.UTF_8;

  /**
   * Has the content been flushed
   */
  private boolean contentCommitted = false;

  /**
   * Cookies are only collected here and are never added to the wrapped response.
   */
  private final List<Cookie> cookies = new ArrayList<>();

  /**
   * Holds the redirect target only; no redirect is sent to the wrapped response.
   */
  private @Nullable String redirect = null;

  private int status = HttpServletResponse.SC_OK;

  private @Nullable String message = null;

  /**
   * Set only by sendError, so a plain setStatus with an error code leaves this false.
   */
  private boolean hasError = false;

  /**
   * Creates a new servlet adaptor response.
   *
   * @param response    The original servlet response
   */
  public ServletAdaptorResponse(HttpServletResponse response) {
    super(response);
    // Only the content type is copied from the wrapped response; the charset stays UTF-8 until it
    // is set explicitly.
    this.contentType = response.getContentType(); // default
  }

  @Override
  public ServletOutputStream getOutputStream() throws IllegalStateException {
    // Only one of charOut and byteOut is ever created, so the data is either binary or characters.
    // Repeated calls return the same stream.
    if (this.charOut == null) {
      if (this.byteOut == null) this.byteOut = this.bufferSize > 0? new ByteResponse(this.bufferSize) : new ByteResponse();
      return this.byteOut;
    }
    throw new IllegalStateException("the getWriter method has been called on this response");
  }

  @Override
  public PrintWriter getWriter() throws IllegalStateException {
    if (this.byteOut == null) {
      if (this.charOut == null) this.charOut = this.bufferSize > 0? new CharResponse(this.bufferSize) : new CharResponse();
      return this.charOut;
    }
    throw new IllegalStateException("The getOutputStream method has been called on this response");
  }

  /**
   * Headers are dropped; only status, message, cookies and redirect are kept.
   */
  @Override
  public void setHeader(String name, String value) {
    // ignored
  }

  /**
   * Ignored because getContentLength reports the size of the buffered data instead.
   */
  @Override
  public void setContentLength(int len) {
    // ignored
  }

  @Override
  public void setContentType(String type) {
    this.contentType = type;
    // A null type clears the content type but keeps the charset from earlier calls.
    if (type == null) return;
    String cs = "charset=";
    // Everything after "charset=" is taken as the name, e.g. "text/html; charset=ISO-8859-1" gives
    // "ISO-8859-1".
    if (type.contains(cs))
      this.charset = toCharset(type.substring(type.indexOf(cs) + cs.length()).trim());
  }

  @Override
  public String getCharacterEncoding() {
    return this.charset.name();
  }

  @Override
  public String getContentType() {
    return this.contentType;
  }

  @Override
  public void setCharacterEncoding(String name) {
    // Unlike the wrapped response, an unknown name falls back to UTF-8 here instead of failing.
    super.setCharacterEncoding(name);
    this.charset = toCharset(name);
  }

  @Override
  public void setBufferSize(int size) throws IllegalStateException {
    // The size only takes effect when the first buffer is created, so it cannot change once a
    // stream exists.
    if (this.charOut != null)
      throw new IllegalStateException("cannot set buffer size, getWriter has already been called");
    if (this.byteOut != null)
      throw new IllegalStateException("cannot set buffer size, getOutputStream has already been called");
    this.bufferSize = size;
  }

  @Override
  public int getBufferSize() {
    return this.bufferSize;
  }

  @Override
  public void flushBuffer() throws IOException {
    if (this.charOut != null)
      this.charOut.flush();
    if (this.byteOut != null)
      this.byteOut.flush();
    // Once set, resetBuffer throws even though nothing is written to the wrapped response.
    this.contentCommitted = true;
  }

  @Override
  public void resetBuffer() throws IllegalStateException {
    if (this.isCommitted())
      throw new IllegalStateException("Cannot reset buffer, response already commited.");

    // The buffer is replaced with an empty one of the same kind, so the response stays binary or
    // character data.
    if (this.charOut != null)
      this.charOut = this.bufferSize > 0 ? new CharResponse(this.bufferSize) : new CharResponse();
    if (this.byteOut != null)
      this.byteOut = this.bufferSize > 0 ? new ByteResponse(this.bufferSize) : new ByteResponse();
  }

  @Override
  public boolean isCommitted() {
    // Committed if the wrapped response is committed or flushBuffer was called on this one.
    return super.isCommitted() || this.contentCommitted;
  }

  @Override
  public void addCookie(Cookie cookie) {
    this.cookies.add(cookie);
  }

  @Override
  public void sendRedirect(String location) {
    this.redirect = location;
  }

  public @Nullable String getRedirect() {
    return this.redirect;
  }

  @Override
  public void setStatus(int sc) {
    this.status = sc;
  }

  @Override
  @Deprecated(forRemoval = false)
  public void setStatus(int sc, String msg) {
    this.status = sc;
    this.message = msg;
  }

  @Override
  public void sendError(int sc) {
    this.status = sc;
    this.hasError = true;
  }

  @Override
  public void sendError(int sc, String msg) {
    this.status = sc;
    this.message = msg;
    this.hasError = true;
  }

  /**
   * Returns the internal list, so changes made by the caller affect this response.
   */
  public List<Cookie> getCookies() {
    return this.cookies;
  }

  /**
   * @return the character set for this response.
   */
  public Charset getCharset() {
    return this.charset;
  }

  /**
   * @return the size of the content (binary or characters)
   */
  public int getContentLength() {
    // Counted in characters for character data and in bytes for binary data.
    if (this.charOut != null)
      return this.charOut.size();
    else if (this.byteOut != null)
      return this.byteOut.size();
    else
      return 0;
  }

  /**
   * @return the buffer that contains the characters (binary data is decoded with the charset),
   * or {@code null} if no data has been produced yet.
   */
  public @Nullable CharBuffer getCharBuffer() {
    if (this.charOut != null) {
      // Flushes so everything written through the writer is in the buffer before it is read.
      charOut.flush();
      return this.charOut.asBuffer();
    } else if (this.byteOut != null)
      return this.charset.decode(this.byteOut.asBuffer());
    else
      return null;
  }

  /**
   * @return the buffer that contains the binary data (character data is encoded with the charset),
   * or {@code null} if no data has been produced yet.
   */
  public @Nullable ByteBuffer getByteBuffer() {
    if (this.byteOut != null)
      return this.byteOut.asBuffer();
    else if (this.charOut != null) {
      charOut.flush();
      // Encoding creates a new buffer; unmappable characters are replaced.
      return this.charset.encode(this.charOut.asBuffer());
    } else
      return null;
  }

  /**
   * @return {@code true} if the content is stored as binary data. {@code false} otherwise.
   * Note that if it returns {@code false}, it doesn't mean it is character data; it could mean the data
   * hasn't been produced yet.
   */
  public boolean isBinary() {
    return this.byteOut != null;
  }

  /**
   * @return {@code true} if the content is stored as character data. {@code false} otherwise.
   * Note that if it returns {@code false}, it doesn't mean it is binary data; it could mean the data
   * hasn't been produced yet.
   */
  public boolean isCharacterData() {
    return this.charOut != null;
  }

  /**
   * @return A reader on the data collected in this response
   */
  public Reader getReader() {
    if (this.charOut != null)
      return new CharArrayReader(this.charOut.toCharArray());
    else if (this.byteOut != null)
      return new InputStreamReader(new ByteArrayInputStream(this.byteOut.toByteArray()), charset);
    // Neither getWriter nor getOutputStream has been called.
    throw new IllegalStateException("The data has not been produced yet.");
  }

  public int getStatus() {
    return this.status;
  }

  public @Nullable String getMessage() {
    return this.message;
  }

  public boolean hasError() {
    return this.hasError;
  }

  /**
   * Unknown or illegal charset names fall back to UTF-8 instead of failing.
   */
  private Charset toCharset(String name) {
    try {
      return Charset.forName(name);
    } catch (UnsupportedCharsetException | IllegalCharsetNameException ex) {
      return StandardCharsets.UTF_8;
    }
  }

}
