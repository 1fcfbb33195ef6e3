/*
 * Feeds one mixed HTML string to each of the three sanitizer policies and compares the output with
 * the exact markup that policy keeps. The expected strings fix both what is removed and how the
 * kept markup is written back.
 */
package com.obvavik.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Each policy keeps its allowed markup and drops scripts, event handlers and other tags.
 */
class HTMLSanitizerTest {

  @Test
  void sanitizeForComments() {
    String html = "<p onclick=\"x()\">Hi <b>bold</b> <a href=\"https://e.org/\" onmouseover=\"y()\">link</a>"
        + " <a href=\"javascript:alert(1)\">js</a><script>alert(1)</script><img src=\"a.png\"><iframe src=\"x\"></iframe></p>"
        + "<pre class=\"java\" style=\"color:red\">c</pre><ol start=\"3\" class=\"k\"><li value=\"3\">i</li></ol>  ";
    // The javascript: link keeps only its text, the img and iframe vanish, the trailing spaces are
    // trimmed, pre keeps class but loses style, and ol keeps start but loses class.
    assertEquals("<p>Hi <b>bold</b> <a href=\"https://e.org/\">link</a> js</p><pre class=\"java\">c</pre>"
        + "<ol start=\"3\"><li value=\"3\">i</li></ol>", HTMLSanitizer.sanitizeForComments(html));
  }

  @Test
  void sanitizeForPSML() {
    String html = "<body data-type=\"doc\" onload=\"x()\"><h1 class=\"t\" data-prefix=\"1.\" onclick=\"x()\">T</h1>"
        + "<p style=\"color:red\">a <img src=\"i.png\" alt=\"i\" onerror=\"e()\"> <var data-name=\"v\">v</var>"
        + " <psml-inline-math class=\"m\">x</psml-inline-math></p><div class=\"xref\" data-uriid=\"12\" href=\"/x\">ref</div>"
        + "<script>alert(1)</script><form><input name=\"q\"></form><style>p{}</style></body>";
    // Unlike the comment policy, style and data- attributes survive here, img is written back
    // self-closed, and the form with its input and the style element are dropped whole.
    assertEquals("<body data-type=\"doc\"><h1 class=\"t\" data-prefix=\"1.\">T</h1><p style=\"color:red\">a "
        + "<img src=\"i.png\" alt=\"i\" /> <var data-name=\"v\">v</var> <psml-inline-math class=\"m\">x</psml-inline-math></p>"
        + "<div class=\"xref\" data-uriid=\"12\" href=\"/x\">ref</div></body>", HTMLSanitizer.sanitizeForPSML(html));
  }

  @Test
  void sanitizeForEmails() {
    String html = "<html><head><title>T</title><meta name=\"a\" content=\"b\" http-equiv=\"refresh\"><script>alert(1)</script>"
        + "</head><body><p style=\"color:red\" onclick=\"x()\">Hi <a href=\"https://e.org/\">l</a> <img src=\"https://e.org/i.png\"></p>"
        + "<iframe src=\"x\"></iframe><table><tr><td>c</td></tr></table></body></html>";
    // For emails the meta loses http-equiv, links gain rel="nofollow", and the table is given an
    // explicit tbody.
    assertEquals("<html><head><title>T</title><meta name=\"a\" content=\"b\" /></head><body><p style=\"color:red\">Hi "
        + "<a href=\"https://e.org/\" rel=\"nofollow\">l</a> <img src=\"https://e.org/i.png\" /></p>"
        + "<table><tbody><tr><td>c</td></tr></tbody></table></body></html>", HTMLSanitizer.sanitizeForEmails(html));
  }
}
