/*
 * Holds three fixed OWASP sanitizer policies, each built once when the class loads and shared by
 * all callers, and offers one static method per policy that sanitizes a string and trims the
 * result. The comment policy allows basic block, list, table and inline formatting with very few
 * attributes. The PSML policy adds body, img, col, var and psml-inline-math, plus many data-
 * attributes. The email policy joins the library's stock sanitizers with document-level elements.
 */
package com.obvavik.base.util;

import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

/**
 * This utility class uses the OWASP HTML <i>sanitizer</i> to prevent XSS attacks by
 * only allowing listed elements and attributes, so that elements such as {@code script}
 * and {@code iframe} and any other attributes are removed.
 */
public final class HTMLSanitizer {

  private HTMLSanitizer() {
  }

  /**
   * Cross-reference attributes shared by div and a in the PSML policy; attributes are allowed per
   * element, so a name added here applies to both elements at once.
   */
  private static final String[] XREF_ATTRIBUTES = { "class", "data-uriid", "data-title", "data-display", "data-docid", "href", "data-type", "data-reversetype", "data-reverselink", "data-reversetitle", "data-frag", "data-level", "data-config", "data-labels", "data-urititle" };

  /**
   * Comments keep only href on links, list numbering (start, type, value), table cell spans and
   * class on pre; every other attribute, including style and id, is removed, and href values whose
   * protocol is not https, http or mailto are dropped.
   */
  private static final PolicyFactory COMMENT_POLICY = new HtmlPolicyBuilder()
    .allowElements("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "blockquote", "dd", "dl", "dt", "hr", "pre", "table", "caption", "table", "tbody", "td", "tfoot", "th", "thead", "tr")
    .allowElements("b", "i", "s", "u", "sup", "sub", "ins", "del", "strong", "code", "small", "br", "span", "em", "a", "big", "strike", "tt")
    .allowUrlProtocols("https", "http", "mailto")
    .allowAttributes("start", "type").onElements("ol")
    .allowAttributes("value").onElements("li")
    .allowAttributes("colspan", "rowspan").onElements("td", "th")
    .allowAttributes("href").onElements("a")
    .allowAttributes("class").onElements("pre")
    .toFactory();

  /**
   * Each attribute rule is scoped by onElements, so an attribute survives only on the elements
   * named in its rule: style is kept on span, p and table but not on a or li, and src only on img,
   * under the same three URL protocols.
   */
  private static final PolicyFactory PSML_POLICY = new HtmlPolicyBuilder()
    .allowElements("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "blockquote", "body", "dd", "dl", "dt", "hr", "pre", "table", "caption", "table", "tbody", "colgroup", "col", "td", "tfoot", "th", "thead", "tr")
    .allowElements("b", "i", "s", "u", "sup", "sub", "ins", "img", "del", "strong", "code", "small", "br", "span", "em", "a", "big", "strike", "tt", "var", "psml-inline-math")
    .allowUrlProtocols("https", "http", "mailto")
    .allowAttributes("data-type", "id").onElements("body")
    .allowAttributes("data-name", "data-datatype", "data-multiple", "data-count", "data-align", "data-role").onElements("tr")
    .allowAttributes("data-label", "label", "class").onElements("div")
    .allowAttributes("data-label", "label", "class", "style").onElements("span")
    .allowAttributes("data-label", "label", "class", "style").onElements("psml-inline-math")
    .allowAttributes(XREF_ATTRIBUTES).onElements("div", "a")
    .allowAttributes("id", "name").onElements("a")
    .allowAttributes("data-name").onElements("var")
    .allowAttributes("class", "style", "data-prefix", "data-numbered").onElements("h1", "h2", "h3", "h4", "h5", "h6")
    .allowAttributes("data-indent", "class", "style", "data-prefix", "data-numbered").onElements("p")
    .allowAttributes("data-type", "style", "data-role", "start").onElements("ol")
    .allowAttributes("data-type", "style", "data-role").onElements("ul")
    .allowAttributes("data-role").onElements("pre")
    .allowAttributes("width", "style", "data-height", "height", "data-role", "cellspacing", "cellpadding", "summary").onElements("table")
    .allowAttributes("span", "data-role", "data-part", "data-align", "width", "style").onElements("col")
    .allowAttributes("width", "style", "align", "colspan", "rowspan", "valign", "data-role").onElements("td", "th")
    .allowAttributes("src", "data-uriid", "data-labels", "width", "height", "style", "alt" ).onElements("img")
    .toFactory();

    /**
     * Policies joined with and form a union, so markup passes if any of them allows it; the extra
     * factory admits html, head, meta and title so whole email documents survive, with meta
     * limited to name and content.
     */
    private static final PolicyFactory EMAIL_POLICY = Sanitizers.BLOCKS.and(Sanitizers.STYLES).and(Sanitizers.TABLES)
      .and(Sanitizers.FORMATTING)
      .and(Sanitizers.LINKS)
      .and(Sanitizers.IMAGES)
      .and(new HtmlPolicyBuilder().allowElements("html", "body", "head", "meta", "title").allowAttributes("name", "content").onElements("meta").toFactory());

  /**
   * Sanitize comments posted by users.
   *
   * @param html the HTML text to sanitize
   * @return the sanitized HTML
   */
  public static String sanitizeForComments(String html) {
    // Trimming after sanitizing removes whitespace left at the ends once markup is stripped, so
    // input made only of removed markup can come back as an empty string.
    return COMMENT_POLICY.sanitize(html).trim();
  }

  /**
   * Sanitize PSML fragments.
   *
   * @param html the HTML text to sanitize
   * @return the sanitized HTML
   */
  public static String sanitizeForPSML(String html) {
    return PSML_POLICY.sanitize(html).trim();
  }

  /**
   * Sanitize Emails.
   *
   * @param html the HTML text to sanitize
   * @return the sanitized HTML
   */
  public static String sanitizeForEmails(String html) {
    return EMAIL_POLICY.sanitize(html).trim();
  }
}
