/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz): only the members this program
 * calls, written from its callers.
 */
package org.obvavik.berlioz.content;

import org.jspecify.annotations.Nullable;

/**
 * The status a content generator gives its content, one per HTTP status code.
 */
public enum ContentStatus {

  OK(200), CREATED(201), ACCEPTED(202), NO_CONTENT(204),
  MOVED_PERMANENTLY(301), FOUND(302), SEE_OTHER(303), NOT_MODIFIED(304), TEMPORARY_REDIRECT(307),
  BAD_REQUEST(400), UNAUTHORIZED(401), PAYMENT_REQUIRED(402), FORBIDDEN(403), NOT_FOUND(404),
  METHOD_NOT_ALLOWED(405), NOT_ACCEPTABLE(406), CONFLICT(409), GONE(410), PRECONDITION_FAILED(412),
  UNSUPPORTED_MEDIA_TYPE(415), UNPROCESSABLE_ENTITY(422), TOO_MANY_REQUESTS(429),
  INTERNAL_SERVER_ERROR(500), NOT_IMPLEMENTED(501), BAD_GATEWAY(502), SERVICE_UNAVAILABLE(503);

  private final int code;

  ContentStatus(int code) {
    this.code = code;
  }

  public int code() {
    return this.code;
  }

  /**
   * @return the status with this HTTP code or <code>null</code> if there is none.
   */
  public static @Nullable ContentStatus forCode(int code) {
    for (ContentStatus status : values()) {
      if (status.code == code) return status;
    }
    return null;
  }

}
