package com.obvavik.base.generator;

import com.obvavik.base.serial.UniversalPrinter;

import java.io.PrintWriter;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The response a generator writes its content to, or sets an error on.
 */
public interface GeneratorResponse {

  /**
   * @return the XML writer for the content.
   */
  XMLWriter getXMLWriter();

  /**
   * @return the printer writing objects in the output type of the response.
   */
  UniversalPrinter getUniversalWriter();

  /**
   * @return a writer for content that is already in the output format.
   */
  PrintWriter getPrinter();

  /**
   * Sets the status of a successful response (such as CREATED).
   */
  void setStatus(GeneratorStatus status);

  /**
   * Reports an error: the framework writes it in place of the content.
   */
  void setError(GeneratorStatus status, String message);

  /**
   * Reports an error with its id and default message.
   */
  void setError(GeneratorStatus status, ErrorID id);

  /**
   * Reports an error with its id and a message.
   */
  void setError(GeneratorStatus status, ErrorID id, String message);

  GeneratorStatus getStatus();

  /**
   * @return the id of the error reported, if any.
   */
  @Nullable ErrorID getErrorID();

  /**
   * @return the message of the error reported, if any.
   */
  @Nullable String getErrorMessage();

}
