package com.obvavik.webhook.web;

import com.obvavik.base.generator.ErrorID;

/**
 * The errors returned when a webhook form has a value that is not allowed.
 */
public enum WebhookErrorID implements ErrorID {

  /** The OAuth client does not exist. */
  INVALID_CLIENT(1401),

  /** Another webhook has that name. */
  NAME_IN_USE(1402),

  /** The URL is not a valid URI. */
  INVALID_URL(1403),

  /** The payload is neither minimal nor basic. */
  INVALID_OBJECT(1404),

  /** The format is not a known format. */
  INVALID_FORMAT(1405),

  /** The status is not a known status. */
  INVALID_STATUS(1406),

  /** A project does not exist or is not a project. */
  INVALID_PROJECT(1407),

  /** A group does not exist or is a project. */
  INVALID_GROUP(1408),

  /** An event is not a known event type. */
  INVALID_EVENT(1409);

  private final int id;

  WebhookErrorID(int id) {
    this.id = id;
  }

  @Override
  public int id() {
    return this.id;
  }

}
