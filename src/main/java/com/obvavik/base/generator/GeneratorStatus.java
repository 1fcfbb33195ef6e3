package com.obvavik.base.generator;

/**
 * The status a generator gives its response, with the HTTP status code it stands for.
 */
public enum GeneratorStatus {

  OK(200),
  CREATED(201),
  BAD_REQUEST(400),
  UNAUTHORIZED(401),
  FORBIDDEN(403),
  NOT_FOUND(404),
  SERVER_ERROR(500);

  private final int code;

  GeneratorStatus(int code) {
    this.code = code;
  }

  /**
   * @return the HTTP status code.
   */
  public int code() {
    return this.code;
  }

  /**
   * @return <code>true</code> for the error statuses (4xx and 5xx).
   */
  public boolean isError() {
    return this.code >= 400;
  }

}
