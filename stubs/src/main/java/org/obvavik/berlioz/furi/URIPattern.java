/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz): only the members this program
 * calls, written from its callers.
 */
package org.obvavik.berlioz.furi;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * A URI pattern such as <code>/ui/g/{group}/home</code>: each <code>{name}</code> variable stands
 * for one non-empty path segment.
 */
public final class URIPattern {

  private static final Pattern VARIABLE = Pattern.compile("\\{([A-Za-z0-9_\\-]+)\\}");

  private final String pattern;

  private final Pattern regex;

  private final List<String> names = new ArrayList<>();

  public URIPattern(String pattern) {
    this.pattern = pattern;
    StringBuilder regex = new StringBuilder();
    Matcher m = VARIABLE.matcher(pattern);
    int last = 0;
    while (m.find()) {
      regex.append(Pattern.quote(pattern.substring(last, m.start()))).append("([^/]+)");
      this.names.add(m.group(1));
      last = m.end();
    }
    regex.append(Pattern.quote(pattern.substring(last)));
    this.regex = Pattern.compile(regex.toString());
  }

  /**
   * @return the values of the variables if the whole path matches; <code>null</code> otherwise.
   */
  public @Nullable URIResolveResult match(String path) {
    Matcher m = this.regex.matcher(path);
    if (!m.matches()) return null;
    Map<String, String> values = new LinkedHashMap<>();
    for (int i = 0; i < this.names.size(); i++) {
      values.put(this.names.get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
    }
    return new URIResolveResult(values);
  }

  /**
   * @return the pattern with each variable replaced by its value (empty when it has none).
   */
  public String expand(URIParameters parameters) {
    Matcher m = VARIABLE.matcher(this.pattern);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String value = parameters.get(m.group(1));
      m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : ""));
    }
    m.appendTail(out);
    return out.toString();
  }

  @Override
  public String toString() {
    return this.pattern;
  }

}
