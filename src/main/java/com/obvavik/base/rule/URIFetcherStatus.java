package com.obvavik.base.rule;

/**
 * The outcome of fetching the content of a URI.
 */
public enum URIFetcherStatus {

  /** The content was found and can be read. */
  SUCCESS,

  /** The fetcher already answered the client itself: nothing else must be sent. */
  RESPONSE_RETURNED,

  /** There is no content for the URI. */
  NOT_FOUND

}
