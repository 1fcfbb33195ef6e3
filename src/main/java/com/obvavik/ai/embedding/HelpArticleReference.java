package com.obvavik.ai.embedding;

import java.io.File;
import java.io.Reader;
import java.time.LocalDateTime;

import org.jspecify.annotations.Nullable;

/**
 * A help article: a PSML file of the "help" folder of the document folder, in no group and not in
 * the database, so it is known by its path.
 */
public final class HelpArticleReference implements Embeddable {

  private final String path;

  private final File file;

  private @Nullable String type;

  /**
   * @param path the path of the article in the document folder, such as "/help/start.psml"
   * @param file its file
   */
  public HelpArticleReference(String path, File file) {
    this.path = path;
    this.file = file;
  }

  @Override
  public String getPath() {
    return this.path;
  }

  @Override
  public @Nullable Long getUriid() {
    return null;
  }

  @Override
  public Long getGroupid() {
    return 0L;
  }

  @Override
  public String getGroupName() {
    return "";
  }

  @Override
  public boolean isHelp() {
    return true;
  }

  /**
   * @return the file name without its extension
   */
  @Override
  public String getDocumentTitle() {
    String name = this.file.getName();
    int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }

  @Override
  public String getDocumentType() {
    String t = this.type;
    if (t == null) this.type = t = DocumentFiles.documentType(this.file);
    return t;
  }

  /**
   * @return a reader on the article, or <code>null</code> if its file is gone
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
    return this.path;
  }
}
