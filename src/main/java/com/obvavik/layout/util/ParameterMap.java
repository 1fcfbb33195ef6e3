package com.obvavik.layout.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The parameters of a request: each name with its values, in the order they were added.
 */
public final class ParameterMap {

  private final Map<String, List<String>> parameters = new LinkedHashMap<>();

  /**
   * Adds a value to the parameter, after any value it already has.
   */
  public void addParameter(String name, String value) {
    this.parameters.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
  }

  /**
   * @return the first value of the parameter, or <code>null</code> if it has none.
   */
  public @Nullable String getValue(String name) {
    List<String> values = this.parameters.get(name);
    return values != null ? values.getFirst() : null;
  }

  /**
   * @return the values of the parameter, or <code>null</code> if it has none.
   */
  public String @Nullable [] getValues(String name) {
    List<String> values = this.parameters.get(name);
    return values != null ? values.toArray(new String[0]) : null;
  }

  public Enumeration<String> getNames() {
    return Collections.enumeration(this.parameters.keySet());
  }

  /**
   * @return an unmodifiable copy of the parameters, as servlet requests give them.
   */
  public Map<String, String[]> getImmutableSelf() {
    Map<String, String[]> copy = new LinkedHashMap<>();
    this.parameters.forEach((name, values) -> copy.put(name, values.toArray(new String[0])));
    return Collections.unmodifiableMap(copy);
  }

  /**
   * @return the parameters as a URL query string (without '?'), e.g. "a=1&amp;b=x+y".
   */
  public String asQueryString() {
    StringBuilder query = new StringBuilder();
    this.parameters.forEach((name, values) -> {
      for (String value : values) {
        if (!query.isEmpty()) query.append('&');
        query.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
            .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
      }
    });
    return query.toString();
  }

}
