package com.obvavik.ai.embedding;

import java.io.File;
import java.io.Reader;
import java.time.LocalDateTime;

import org.jspecify.annotations.Nullable;

/**
 * A PSML document of a group: a URI of the database, whose content is the file at its path in the
 * document folder.
 */
public final class PSMLDocumentReference implements Embeddable {

  private final String path;

  private final long uriid;

  private final long groupid;

  private final String groupName;

  private final String title;

  private final @Nullable File file;

  private @Nullable String type;

  /**
   * @param path      the path of the URI
   * @param uriid     the id of the URI
   * @param groupid   the id of the group
   * @param groupName the name of the group
   * @param title     the title of the document
   * @param file      the file of the document, <code>null</code> once the document is gone
   */
  public PSMLDocumentReference(String path, long uriid, long groupid, String groupName, String title, @Nullable File file) {
    this.path = path;
    this.uriid = uriid;
    this.groupid = groupid;
    this.groupName = groupName;
    this.title = title;
    this.file = file;
  }

  @Override
  public String getPath() {
    return this.path;
  }

  @Override
  public Long getUriid() {
    return this.uriid;
  }

  @Override
  public Long getGroupid() {
    return this.groupid;
  }

  @Override
  public String getGroupName() {
    return this.groupName;
  }

  @Override
  public boolean isHelp() {
    return false;
  }

  @Override
  public String getDocumentTitle() {
    return this.title;
  }

  @Override
  public String getDocumentType() {
    String t = this.type;
    if (t == null) this.type = t = DocumentFiles.documentType(this.file);
    return t;
  }

  /**
   * @return a reader on the document, or <code>null</code> if its file is gone
   */
  @Override
  public @Nullable Reader resolve() throws EmbeddingException {
    return DocumentFiles.open(this.file);
  }

  @Override
  public LocalDateTime getLastModified() {
    return DocumentFiles.lastModified(this.file);
  }

  @Override
  public String toString() {
    return getKey() + " " + this.path;
  }
}
