package com.obvavik.base.serial;

/**
 * The formats objects can be written in.
 */
public enum OutputType {

  XML("application/xml"),
  JSON("application/json"),
  CSV("text/csv");

  private final String mediaType;

  OutputType(String mediaType) {
    this.mediaType = mediaType;
  }

  /**
   * @return the media type of this format, e.g. "application/json".
   */
  public String getMediaType() {
    return this.mediaType;
  }

}
