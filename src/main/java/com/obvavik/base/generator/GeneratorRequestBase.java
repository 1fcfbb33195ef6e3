/*
 * Holds the context and parameters of one generator request. The adaptor that builds the request
 * fills it through the setters, and generators read it through the getters. The database,
 * transaction and member getters throw IllegalStateException when their value was never set, while
 * the group getter returns null. Parameter lookups go through one name-keyed map, and the typed
 * variants turn missing, empty or unreadable values into the caller's fallback.
 */
package com.obvavik.base.generator;

import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The parameters and context objects of a generator request, set by the adaptor that builds it.
 */
public abstract class GeneratorRequestBase implements GeneratorRequest {

  /**
   * The database connection, if any.
   */
  protected @Nullable Database db = null;

  /**
   * Null until setTransaction is called with a value; getTransaction throws rather than return
   * null.
   */
  private @Nullable Transaction transaction = null;

  /**
   * The host name the request was made to.
   */
  private @Nullable String hostname = null;

  private @Nullable Group group = null;

  private @Nullable Member member = null;

  private @Nullable URI uri = null;

  /**
   * Filled only through putParameters, so a later call replaces the values of names already
   * present.
   */
  private final Map<String, String> parameters = new HashMap<>();

  public void setDatabase(@Nullable Database db) {
    this.db = db;
  }

  public void setTransaction(@Nullable Transaction transaction) {
    this.transaction = transaction;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public void setGroup(@Nullable Group group) {
    this.group = group;
  }

  public void setMember(@Nullable Member member) {
    this.member = member;
  }

  public void setURI(@Nullable URI uri) {
    this.uri = uri;
  }

  /**
   * Adds the parameters, replacing any with the same name.
   */
  public void putParameters(Map<String, String> parameters) {
    // For example, holding {a=1} and putting {a=2, b=3} leaves {a=2, b=3}.
    this.parameters.putAll(parameters);
  }

  @Override
  public @Nullable String getParameter(Parameter parameter) {
    return this.parameters.get(parameter.getName());
  }

  @Override
  public String getParameter(Parameter parameter, String fallback) {
    // Delegates to the name-based lookup, so an empty value also yields the fallback.
    return getParameter(parameter.getName(), fallback);
  }

  @Override
  public long getParameter(Parameter parameter, long fallback) {
    String value = getParameter(parameter);
    if (value == null || value.isEmpty()) return fallback;
    try {
      // The value is trimmed first, so " 42 " gives 42; "4x", or a number beyond the long range,
      // throws and yields the fallback.
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      return fallback;
    }
  }

  @Override
  public boolean getParameter(Parameter parameter, boolean fallback) {
    return getParameter(parameter.getName(), fallback);
  }

  @Override
  public @Nullable String getNonEmptyParameter(Parameter parameter) {
    String value = getParameter(parameter);
    // Unlike getParameter(Parameter), an empty value is turned into null here.
    return value == null || value.isEmpty() ? null : value;
  }

  @Override
  public @Nullable String getParameter(String name) {
    return this.parameters.get(name);
  }

  @Override
  public String getParameter(String name, String fallback) {
    String value = this.parameters.get(name);
    return value == null || value.isEmpty() ? fallback : value;
  }

  @Override
  public boolean getParameter(String name, boolean fallback) {
    String value = this.parameters.get(name);
    // The match is exact and case-sensitive, so "TRUE", "1" or a missing value all yield the
    // fallback.
    if ("true".equals(value) || "yes".equals(value)) return true;
    if ("false".equals(value) || "no".equals(value)) return false;
    return fallback;
  }

  @Override
  public Map<String, String> getParameters() {
    // A read-only view over the live map, so later putParameters calls show through it.
    return Collections.unmodifiableMap(this.parameters);
  }

  @Override
  public Database getDatabase() {
    // GeneratorBridge.checkRequires relies on this exception to report a required database as
    // missing.
    if (this.db == null) throw new IllegalStateException("No database connection for this request");
    return this.db;
  }

  @Override
  public Transaction getTransaction() {
    if (this.transaction == null) throw new IllegalStateException("No transaction for this request");
    return this.transaction;
  }

  @Override
  public @Nullable Group getGroup() {
    return this.group;
  }

  @Override
  public Member getMember() {
    // GeneratorBridge.checkRequires catches this exception to report a required member as missing.
    if (this.member == null) throw new IllegalStateException("No member for this request");
    return this.member;
  }

  @Override
  public Logger getLogger(Object generator) {
    // The logger is named after the generator's runtime class.
    return LoggerFactory.getLogger(generator.getClass());
  }

}
