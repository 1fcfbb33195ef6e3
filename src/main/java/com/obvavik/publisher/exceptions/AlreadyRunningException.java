package com.obvavik.publisher.exceptions;

/**
 * Thrown when a publishing action is asked for on an object while another job is already running
 * on it; it carries the other job's id and status.
 */
public final class AlreadyRunningException extends Exception {

  private static final long serialVersionUID = 1L;

  /** The id of the job already running. */
  private final String jobID;

  /** The status of the job already running. */
  private final String status;

  /**
   * @param jobID   The id of the job already running.
   * @param status  The status of that job.
   * @param message A message about that job.
   */
  public AlreadyRunningException(String jobID, String status, String message) {
    super(message);
    this.jobID = jobID;
    this.status = status;
  }

  /**
   * @return The id of the job already running.
   */
  public String getJobID() {
    return this.jobID;
  }

  /**
   * @return The status of the job already running.
   */
  public String getStatus() {
    return this.status;
  }

}
