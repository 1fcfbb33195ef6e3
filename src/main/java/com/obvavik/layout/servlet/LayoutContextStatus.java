package com.obvavik.layout.servlet;

/**
 * The status of a layout context once it has been loaded for a request.
 */
public enum LayoutContextStatus {

  /**
   * This is the only status with code 200, so it is the only one for which isOK returns true.
   * LayoutServlet still runs services for PAYMENT_REQUIRED and UNAUTHORIZED on one page each.
   */
  OK(200, "OK"),

  /** Redirect (307) to an access group. */
  REDIRECT(307, "Redirect to access group"),
  
  /** Page not found (404). */
  NOT_FOUND(404, "Page not found"),

  /** Unable to load Berlioz services (500). */
  BERLIOZ_ERROR(500, "Unable to load Berlioz services"),

  /** Login required (401). */
  UNAUTHORIZED(401, "Login required"),

  /** Access is forbidden (403). */
  FORBIDDEN(403, "Access is forbidden"),

  /** Access is forbidden by organization config (403). */
  FORBIDDEN_BY_ORGANIZATION(403, "Access is forbidden by organization config"),
  
  /** Valid product key required (402). */
  PAYMENT_REQUIRED(402, "Valid product key required");

  /**
   * The message for this status.
   */
  private final String message;

  /**
   * The HTTP code for this status.
   */
  private final int httpCode;

  /**
   * Prepares a new LayoutContextStatus.
   * @param code    The status code for this status.
   * @param message The status message for this status.
   */
  LayoutContextStatus(int code, String message) {
    this.httpCode = code;
    this.message = message;
  }

  /**
   * This goes by the HTTP code, not by the constant, so any status given code 200 would also count
   * as OK.
   */
  public boolean isOK() {
    return this.httpCode == 200;
  }

  /**
   * @return the HTTP code for this status
   */
  public int getHttpCode() {
    return this.httpCode;
  }

  /**
   * @return the status message for this object.
   */
  public String getMessage() {
    return this.message;
  }

}
