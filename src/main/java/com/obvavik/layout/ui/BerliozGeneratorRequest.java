package com.obvavik.layout.ui;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorRequestBase;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Behaves as a wrapper for a GeneratorRequest for Berlioz.
 */
public final class BerliozGeneratorRequest extends GeneratorRequestBase implements GeneratorRequest {

  /**
   * The underlying HttpServletRequest.
   */
  private final HttpServletRequest httpRequest;

  /**
   * The authenticated member; might be null.
   */
  private @Nullable Member authenticatedMember = null;

  /**
   * Creates a new generator request for Berlioz.
   *
   * @param httpRequest the wrapped HTTP request
   */
  public BerliozGeneratorRequest(HttpServletRequest httpRequest) {
    this.httpRequest = httpRequest;
  }

  @Override
  public HttpServletRequest getHttpServletRequest() {
    return this.httpRequest;
  }

  /**
   * Always null, because a request built here never carries a body.
   */
  public @Nullable String getContent() {
    // No content is received
    return null;
  }

  /**
   * Loaded lazily on the first call. A missing member id or a failed query leaves the field null,
   * so later calls try the lookup again instead of caching the absence.
   */
  public @Nullable Member getAuthenticatedMember() {
    // We need to create it only if needed
    if (this.authenticatedMember == null && db != null) {
      Long memberId = SecurityUtils.getAuthenticatedMemberId(this.httpRequest);
      if (memberId != null) {
        try {
          this.authenticatedMember = DatabaseQuery.getMemberById(db, memberId);
        } catch (QueryFailedException ex) {
          // The failure is only logged, and the caller gets null as for an anonymous request.
          LoggerFactory.getLogger(BerliozGeneratorRequest.class).warn("Unable to retrieve authenticated member id", ex);
        }
      }
    }
    return this.authenticatedMember;
  }

  public @Nullable String getHeader(String name) {
    return this.httpRequest.getHeader(name);
  }


  /**
   * Returns a new empty array on each call, never null.
   */
  public byte[] getData() {
    // No attached data
    return new byte[0];
  }

  public OutputType getOutputType() {
    // Default to XML
    return OutputType.XML;
  }

}
