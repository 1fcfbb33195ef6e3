package com.obvavik.db.model;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

/**
 * A document, folder or external link, identified by its scheme, host, port and path.
 */
public class URI extends DBObject {

  private @Nullable Long id;

  private String scheme;

  private @Nullable Host host;

  private @Nullable Integer port;

  private String path;

  private @Nullable String docid;

  /**
   * The media type of the resource.
   */
  private @Nullable String type;

  private boolean folder;

  private @Nullable String userTitle;

  /**
   * Comma-separated labels.
   */
  private @Nullable String labels;

  /**
   * The XLink holding the content of this URI, if any.
   */
  private @Nullable XLink xlink;

  protected URI() {
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  public String getScheme() {
    return this.scheme;
  }

  public @Nullable Host getHost() {
    return this.host;
  }

  public @Nullable Integer getPort() {
    return this.port;
  }

  public String getPath() {
    return this.path;
  }

  public @Nullable String getDocID() {
    return this.docid;
  }

  public @Nullable String getType() {
    return this.type;
  }

  public boolean isFolder() {
    return this.folder;
  }

  /**
   * @return <code>true</code> if the host of this URI is external.
   */
  public boolean isExternal() {
    return this.host != null && this.host.isExternal();
  }

  public @Nullable String getUserTitle() {
    return this.userTitle;
  }

  /**
   * @return the user title if set, otherwise the decoded last segment of the path.
   */
  public String getDisplayTitle() {
    if (this.userTitle != null && !this.userTitle.isEmpty()) return this.userTitle;
    String p = this.path.endsWith("/") ? this.path.substring(0, this.path.length() - 1) : this.path;
    String name = p.substring(p.lastIndexOf('/') + 1);
    try {
      return URLDecoder.decode(name, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      return name;
    }
  }

  public @Nullable String getLabels() {
    return this.labels;
  }

  public void setLabels(@Nullable String labels) {
    this.labels = labels;
  }

  public @Nullable XLink getXLink() {
    return this.xlink;
  }

}
