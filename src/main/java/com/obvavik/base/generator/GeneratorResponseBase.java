/*
 * Records the status and error of a generator response; it starts as OK with no error, and each
 * setError call overwrites the status and message.
 */
package com.obvavik.base.generator;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the status and error of a generator response.
 */
public abstract class GeneratorResponseBase implements GeneratorResponse {

  /**
   * Defaults to OK, so a generator that sets nothing succeeds.
   */
  private GeneratorStatus status = GeneratorStatus.OK;

  private @Nullable ErrorID errorID = null;

  private @Nullable String errorMessage = null;

  @Override
  public void setStatus(GeneratorStatus status) {
    this.status = status;
  }

  @Override
  public void setError(GeneratorStatus status, String message) {
    // The error id is not touched here, so an id set by an earlier call is kept.
    this.status = status;
    this.errorMessage = message;
  }

  @Override
  public void setError(GeneratorStatus status, ErrorID id) {
    // Uses the id's own default message.
    setError(status, id, id.message());
  }

  @Override
  public void setError(GeneratorStatus status, ErrorID id, String message) {
    this.status = status;
    this.errorID = id;
    this.errorMessage = message;
  }

  @Override
  public GeneratorStatus getStatus() {
    return this.status;
  }

  @Override
  public @Nullable ErrorID getErrorID() {
    return this.errorID;
  }

  @Override
  public @Nullable String getErrorMessage() {
    return this.errorMessage;
  }

}
