package com.obvavik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.ai.data.FragmentChunk;
import com.obvavik.ai.data.PSMLFragmentChunker;
import com.obvavik.ai.embedding.StableIds;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The chunker's rules and the stable ids of the chunks.
 */
class ChunkerAndStableIdsTest {

  private static List<FragmentChunk> chunks(String psml) throws IOException {
    return new PSMLFragmentChunker().process(new StringReader(psml));
  }

  @Test
  void fragmentsGiveTheirTextByLineAndNothingElse() throws IOException {
    List<FragmentChunk> chunks = chunks("""
        <document type="note"><documentinfo><uri title="Left out"/></documentinfo>
        <section id="s"><fragment id="1"><heading level="1">The   heading</heading>
        <para>A <bold>bold</bold>
           word.</para><list><item>One</item><item>Two</item></list></fragment>
        <fragment id="empty"><para> </para></fragment>
        <properties-fragment id="2"><property name="colour" title="Colour" value="red"/>
        <property name="size" value="10"/></properties-fragment></section></document>""");
    assertEquals(List.of(new FragmentChunk("1", 0, "The heading\nA bold word.\nOne\nTwo"),
        new FragmentChunk("2", 0, "Colour: red\nsize: 10")), chunks);
  }

  @Test
  void longFragmentsAreSplitAtSentencesThenSpacesAndBadXMLFails() throws IOException {
    String sentence = "This sentence is about forty characters. ";
    String word = "x".repeat(PSMLFragmentChunker.MAX_LENGTH + 10);
    List<FragmentChunk> chunks = chunks("<document><fragment id=\"f\"><para>" + sentence.repeat(60)
        + "</para><para>" + word + "</para></fragment></document>");
    StringBuilder all = new StringBuilder();
    for (int i = 0; i < chunks.size(); i++) {
      FragmentChunk chunk = chunks.get(i);
      assertEquals(i, chunk.sequence());
      assertTrue(chunk.text().length() <= PSMLFragmentChunker.MAX_LENGTH, chunk.text());
      assertTrue(chunk.text().startsWith("x") || chunk.text().endsWith("."), chunk.text());
      all.append(chunk.text()).append(' ');
    }
    assertEquals((sentence.repeat(60) + word).replaceAll("\\s", ""), all.toString().replaceAll("\\s", ""));
    assertEquals(5, chunks.size());
    assertThrows(IOException.class, () -> chunks("<document><fragment id='1'><para>open</fragment>"));
  }

  @Test
  void stableIdsAreNameBasedAndTellInputsApart() {
    UUID id = StableIds.toUUID(12, 345, "f2", 0);
    assertEquals(id, StableIds.toUUID(12, 345, "f2", 0));
    assertEquals(5, id.version());
    assertEquals(2, id.variant());
    assertNotEquals(id, StableIds.toUUID(12, 346, "f2", 0));
    assertNotEquals(id, StableIds.toUUID(12, 345, "f2", 256));
    assertNotEquals(StableIds.toUUID(12, 345, "f2", 1), StableIds.toUUID(12, 345, "f2", 257));
    assertEquals(StableIds.toUUID("/a/b.psml", "1", 3), StableIds.toUUID("/a/b.psml", "1", 3));
    assertNotEquals(StableIds.toUUID("/a", "bc", 0), StableIds.toUUID("/ab", "c", 0));
    assertThrows(IllegalArgumentException.class, () -> StableIds.toUUID("/a", "1", 1024));
    assertThrows(IllegalArgumentException.class, () -> StableIds.toUUID(1, 2, "1", -1));
  }
}
