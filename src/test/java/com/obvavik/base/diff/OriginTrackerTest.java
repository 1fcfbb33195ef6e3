package com.obvavik.base.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.obvavik.diffx.load.SAXLoader;
import org.obvavik.diffx.token.TextToken;
import org.obvavik.diffx.token.XMLToken;
import org.obvavik.psml.diff.LexicalNormalizer;
import org.obvavik.psml.diff.LexicalTokenizer;

class OriginTrackerTest {

  /** Versions given as fragment content and origin, in turn. */
  private static List<TrackedContent<String>> history(String... contentAndOrigin) {
    List<TrackedContent<String>> history = new ArrayList<>();
    for (int i = 0; i < contentAndOrigin.length; i += 2) {
      String psml = "<document level=\"portable\">\n  <section id=\"s\">\n    <fragment id=\"f\">\n      "
          + contentAndOrigin[i] + "\n    </fragment>\n  </section>\n</document>";
      history.add(new TrackedContent<>(psml, contentAndOrigin[i + 1]));
    }
    return history;
  }

  private static String render(XMLToken x, Object origin) {
    return switch (x.getType()) {
      case START_ELEMENT -> "<" + x.getName() + ":" + origin;
      case END_ELEMENT -> "</" + x.getName();
      case ATTRIBUTE -> "@" + x.getName() + "=" + x.getValue() + ":" + origin;
      default -> "[" + ((TextToken) x).getCharacters() + ":" + origin + "]";
    };
  }

  /**
   * The tokens inside the fragment (after document, section and fragment with their attributes),
   * without whitespace-only text when skipBlank.
   */
  private static String render(TrackedSequence<String> sequence, boolean skipBlank) {
    List<TrackedToken<String>> tokens = sequence.tokens();
    return tokens.subList(6, tokens.size() - 3).stream()
        .filter(t -> !skipBlank || !(t.getToken() instanceof TextToken x && x.getCharacters().isBlank()))
        .map(t -> render(t.getToken(), t.getOrigin())).collect(Collectors.joining(" "));
  }

  @Test
  void tracksEachTokenToTheVersionThatIntroducedIt() throws Exception {
    OriginTracker<String> tracker = new OriginTracker<>();
    tracker.setCoalesce(false);
    TrackedSequence<String> result = tracker.track(history(
        "<para>The quick fox</para>", "ann",
        "<para>The quick brown fox</para>\n<para>Old</para>", "bob",
        "<para>The quick brown fox jumps</para>\n<para indent=\"1\">New</para>", "cid"));
    assertEquals("<para:ann [The:ann] [quick:ann] [brown:bob] [fox:ann] [jumps:cid] </para"
        + " <para:bob @indent=1:cid [New:cid] </para", render(result, true));
    assertEquals("ann", result.tokens().getFirst().getOrigin());
  }

  @Test
  void trackReverseTagsTokensOfTheFirstVersionWithTheOriginOfTheVersionAfterIt() throws Exception {
    OriginTracker<String> tracker = new OriginTracker<>();
    tracker.setCoalesce(false);
    TrackedSequence<String> result = tracker.trackReverse(history(
        "<para>a b c d</para>", "ann", "<para>a c d</para>", "bob", "<para>a d</para>", "cid"));
    assertEquals("<para:null [a:null] [b:bob] [c:cid] [d:null] </para", render(result, true));
  }

  @Test
  void coalescesConsecutiveTextOfOneOriginButNeverAcrossMarkup() throws Exception {
    OriginTracker<String> tracker = new OriginTracker<>();
    TrackedSequence<String> result = tracker.track(history(
        "<para>one two</para>", "ann", "<para>one two three <bold>four</bold> five</para>", "bob"));
    assertEquals("<para:ann [one two:ann] [ three :bob] <bold:bob [four:bob] </bold [ five:bob] </para",
        render(result, false));
    // With partial content the first version has no origin
    result = tracker.track(history("<para>one two</para>", "ann", "<para>one two three</para>", "bob"), false);
    assertEquals("<para:null [one two:null] [ three:bob] </para", render(result, false));
  }

  @Test
  void normalizedTextKeepsItsOriginButTakesTheNewCharacters() throws Exception {
    List<TrackedContent<String>> history = history(
        "<para>Hello World again</para>", "ann", "<para>hello\u00A0world  again</para>", "bob");
    OriginTracker<String> tracker = new OriginTracker<>();
    assertEquals("<para:ann [hello\u00A0world  :bob] [again:ann] </para", render(tracker.track(history), false));
    tracker.setTextNormalizer(new LexicalNormalizer(true, true));
    TrackedSequence<String> result = tracker.track(history);
    assertEquals("<para:ann [hello\u00A0world  again:ann] </para", render(result, false));
    assertEquals("hello world again", result.tokens().get(7).getToken().getValue());
  }

  @Test
  void untokenizeMergesTheTextOfValueXrefAndBlockxref() throws Exception {
    OriginTracker<String> tracker = new OriginTracker<>();
    tracker.setCoalesce(false);
    TrackedSequence<String> result = tracker.track(history(
        "<para><xref uriid=\"1\">Old title</xref> see</para>", "ann",
        "<para><xref uriid=\"1\">New title</xref> see also</para>", "bob"));
    assertEquals("<para:ann <xref:ann @uriid=1:ann [New title:bob] </xref [see:ann] [also:bob] </para",
        render(result, true));
    // Normalized text gives a lexical token, an element without text an empty one
    SAXLoader loader = new SAXLoader();
    loader.setTextTokenizer(new LexicalTokenizer(new LexicalNormalizer(true, false)));
    String tokens = StreamSupport.stream(PSMLDiffUtils.untokenize(
        loader.load("<p><value>A b</value><value/>C</p>"), List.of("value")).spliterator(), false)
        .map(x -> x instanceof TextToken t ? t.getCharacters() + "|" + t.getValue() : x.getName())
        .collect(Collectors.joining(" "));
    assertEquals("p value A b|a b value value | value C|c p", tokens);
  }

}
