/*
 * Holds one piece of content with a type, text data, optional binary bytes and a linked XLink,
 * each set on its own. The type and text setters pass values through a helper before storing them,
 * while bytes and the link are stored as given.
 */
package com.obvavik.db.model;

import com.obvavik.db.Database;

import org.jspecify.annotations.Nullable;

public class Content extends DBObject {

  /**
   * The database argument is not used: each call returns a new empty Content whose id is null.
   */
  public static Content create(Database db) {
    return new Content();
  }

  private Long id;

  // Type of the content
  private @Nullable String type;

  // Text data of the content
  private @Nullable String data;

  private byte @Nullable [] binaryData;

  private @Nullable XLink xlink;

  @Override
  public final Long getId() {
    return this.id;
  }

  public final @Nullable String getType() {
    return this.type;
  }

  public final @Nullable String getData() {
    return this.data;
  }

  public final byte @Nullable [] getBinaryData() {
    return this.binaryData;
  }

  public final void setBinaryData(byte @Nullable [] binaryData) {
    this.binaryData = binaryData;
  }

  public final void setType(@Nullable String type) {
    this.type = Helper.ensureNotEmpty(type);
  }

  public final void setData(@Nullable String data) {
    this.data = Helper.ensureNotEmpty(data);
  }

  public final @Nullable XLink getXLink() {
    return this.xlink;
  }

  public void setXLink(XLink xlink) {
    this.xlink = xlink;
  }

}
