/*
 * Pins down the exact XML that ServletUtils writes for a publish action that failed and for one
 * refused because another action is running. Both shapes wrap an id, a title, the parameters, an
 * error status, messages and the fixed FAIL message in a publish element. The error form has a
 * check root and may end with a stack trace; the already-running form has a root element named
 * root.
 */
package com.obvavik.publisher.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.publisher.exceptions.AlreadyRunningException;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The error and 'already running' XML of the publisher.
 */
class ServletUtilsTest {

  /**
   * The closing message that both writers add after their own messages.
   */
  private static final String FAIL = "<message type=\"fail\">Action did not run.</message>";

  @Test
  void writeError() throws Exception {
    // A LinkedHashMap keeps insertion order, so the parameters come out in the order the assertion
    // spells out.
    Map<String, String> props = new LinkedHashMap<>();
    props.put("uri", "12");
    props.put("q", "a&b");
    StringWriter out = new StringWriter();
    // The & in a parameter value and the angle brackets in the message must come out as entities.
    ServletUtils.writeError("p1", "Bad", "No <uri>", props, out);
    assertEquals("<check><publish id=\"p1\"><title>Bad</title><parameters><param name=\"uri\" value=\"12\"/>"
        + "<param name=\"q\" value=\"a&amp;b\"/></parameters><status>error</status>"
        + "<message type=\"error\">No &lt;uri&gt;</message>" + FAIL + "</publish></check>", out.toString());

    out = new StringWriter();
    // With null parameters the output has an empty parameters element, and the exception adds a
    // stacktrace element after FAIL. The stacktrace starts with the exception's class and message
    // and goes on with its frames, one of which is this test method.
    ServletUtils.writeError("p2", "Bad", "Boom", null, new IllegalStateException("broken"), out);
    String xml = out.toString();
    assertTrue(xml.startsWith("<check><publish id=\"p2\"><title>Bad</title><parameters/><status>error</status>"
        + "<message type=\"error\">Boom</message>" + FAIL + "<stacktrace>java.lang.IllegalStateException: broken"), xml);
    assertTrue(xml.contains("at com.obvavik.publisher.utils.ServletUtilsTest.writeError"), xml);
    assertTrue(xml.endsWith("</stacktrace></publish></check>"), xml);
  }

  @Test
  void alreadyRunning() throws Exception {
    StringWriter out = new StringWriter();
    // The job id, status and message of the exception become the attributes of the other-job
    // element.
    AlreadyRunningException ex = new AlreadyRunningException("job-7", "running", "Publishing 3 documents");
    // A single-entry Map.of is enough here because the parameter order does not matter.
    ServletUtils.alreadyRunning("p3", ex, Map.of("uri", "9"), out);
    assertEquals("<root><publish id=\"p3\"><title>Publishing Already Running</title><parameters><param name=\"uri\" value=\"9\"/>"
        + "</parameters><status>error</status><message type=\"info\"><other-job id=\"job-7\" status=\"running\""
        + " message=\"Publishing 3 documents\"/></message><message type=\"error\">A publishing action is already running"
        + " on this object, please try again in a few minutes.</message>" + FAIL + "</publish></root>", out.toString());
  }
}
