package com.obvavik.db.model;

import org.jspecify.annotations.Nullable;

/**
 * A publication of documents, known by its public identifier on a host.
 *
 * <p>Not a DBObject: its identifier is the public one.
 */
public class Publication {

  private String publicationId;

  private @Nullable Host host;

  private Long rootURIId;

  private @Nullable Long xlinkId;

  private @Nullable Long defaultGroupId;

  protected Publication() {
  }

  /**
   * @return the public identifier of this publication.
   */
  public String getId() {
    return this.publicationId;
  }

  public Long getRootURIId() {
    return this.rootURIId;
  }

  public @Nullable Long getXLinkId() {
    return this.xlinkId;
  }

  public @Nullable Long getDefaultGroupId() {
    return this.defaultGroupId;
  }

}
