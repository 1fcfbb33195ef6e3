/*
 * Drives one fixed sequence of printer calls into an XML printer and a JSON printer and compares
 * each result with the exact text expected. The same calls become attributes or child elements in
 * XML, and named members or arrays in JSON.
 */
package com.obvavik.base.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The same calls give the XML and the JSON the other parts rely on.
 */
class PrintersTest {

  private static void print(OutputPrinter out) {
    out.startObject("job");
    out.field("id", 7L);
    out.startObject("webhook");
    out.field("name", "a \"b\"");
    out.endObject();
    // late comes after the webhook child, so XML writes it as an element, while id, given before
    // any child, became an attribute.
    out.field("late", true);
    // A JSON_ONLY collection leaves no wrapper element in the XML, so both event elements sit
    // directly under job.
    out.startCollection("events", OutputPrinter.CollectionOption.JSON_ONLY);
    out.startObject("event");
    out.field("types", List.of("x", "y"));
    out.endObject();
    out.startObject("event");
    out.endObject();
    out.endCollection();
    out.startCollection("groups");
    out.endCollection();
    out.endObject();
  }

  @Test
  void xmlFieldsAfterChildrenBecomeElements() {
    OutputPrinter xml = new XMLOutputPrinter();
    print(xml);
    assertEquals("<job id=\"7\"><webhook name=\"a &quot;b&quot;\"/><late>true</late>"
        + "<event types=\"x,y\"/><event/><groups/></job>", xml.toString());
  }

  @Test
  void jsonNamesMembersOfObjectsOnly() {
    OutputPrinter json = new JSONOutputPrinter();
    print(json);
    assertEquals("{\"id\":7,\"webhook\":{\"name\":\"a \\\"b\\\"\"},\"late\":true,"
        + "\"events\":[{\"types\":[\"x\",\"y\"]},{}],\"groups\":[]}", json.toString());
  }

}
