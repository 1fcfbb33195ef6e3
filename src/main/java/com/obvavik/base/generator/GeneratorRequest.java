package com.obvavik.base.generator;

import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The request a generator processes: its parameters and the objects of its context.
 */
public interface GeneratorRequest {

  /**
   * @return the value of the parameter or <code>null</code> if it is missing.
   */
  @Nullable String getParameter(Parameter parameter);

  /**
   * @return the value of the parameter or the fallback if it is missing or empty.
   */
  String getParameter(Parameter parameter, String fallback);

  /**
   * @return the value of the parameter as a number, or the fallback if it is missing or not a
   *         number.
   */
  long getParameter(Parameter parameter, long fallback);

  /**
   * @return the value of the parameter as a boolean ("true"/"yes" or "false"/"no"), or the
   *         fallback if it is missing or anything else.
   */
  boolean getParameter(Parameter parameter, boolean fallback);

  /**
   * @return the value of the parameter or <code>null</code> if it is missing or empty.
   */
  @Nullable String getNonEmptyParameter(Parameter parameter);

  @Nullable String getParameter(String name);

  String getParameter(String name, String fallback);

  boolean getParameter(String name, boolean fallback);

  /**
   * @return all the parameters of the request, by name.
   */
  Map<String, String> getParameters();

  /**
   * @return the database connection of the request.
   *
   * @throws IllegalStateException if the request holds none.
   */
  Database getDatabase();

  /**
   * @return the transaction of the request.
   *
   * @throws IllegalStateException if the request holds none.
   */
  Transaction getTransaction();

  /**
   * @return the group the request is about, if any.
   */
  @Nullable Group getGroup();

  /**
   * @return the member the request is about (the one named in the path, otherwise the one making
   *         the request).
   *
   * @throws IllegalStateException if there is none; generators needing one declare
   *         <code>@Requires(member = true)</code>.
   */
  Member getMember();

  /**
   * @return the member who made the request, or <code>null</code> if anonymous.
   */
  @Nullable Member getAuthenticatedMember();

  HttpServletRequest getHttpServletRequest();

  /**
   * @param generator the object logging (usually the generator)
   *
   * @return the logger for the class of that object.
   */
  Logger getLogger(Object generator);

}
