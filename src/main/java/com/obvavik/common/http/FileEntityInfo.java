/*
 * Reads a file's size and modification time once, at construction, and exposes them as entity
 * metadata and a weak ETag, alongside a media type that the caller supplies.
 */
package com.obvavik.common.http;

import java.io.File;

import org.jspecify.annotations.Nullable;

/**
 * Simple class that provide basic information to a file for a web file entity.
 */
public class FileEntityInfo implements EntityInfo {

  private final File file;
  private final long modified;
  private final long length;
  private final String mime;

  public FileEntityInfo(File file, String mimeType) {
    boolean ok = file.exists();
    this.file = file;
    // A missing file gets -1 for both values, and the final fields are never refreshed if the file
    // changes later.
    this.modified = ok ? file.lastModified() : -1L;
    this.length = ok ? file.length() : -1L;
    this.mime = mimeType;
  }

  @Override
  public final long lastModified() {
    return this.modified;
  }

  public final long getContentLength() {
    return this.length;
  }

  @Override
  public final String mediaType() {
    return this.mime;
  }

  @Override
  public final @Nullable String eTag() {
    if (this.length < 0 && this.modified < 0) return null;
    // For a 1024-byte file modified at 5000, this yields W/"1024-5000".
    return "W/\"" + this.length +"-" + this.modified + "\"";
  }

  public final File getFile() {
    return this.file;
  }
}
