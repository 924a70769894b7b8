/*
 * The furigana job's segmenting: only kanji runs are sent for reading, a number with a known
 * counter word gets the word's reading, and the rest is copied.
 */
package com.cm55.util.furigana;

import static org.junit.Assert.*;

import com.cm55.util.convert.Converters;
import java.util.Arrays;
import org.junit.Test;

public class FuriganaChainTest {

  @Test
  public void readsKanjiRunsAndCounterWords() {
    Converters.WordTable words = new Converters.WordTable();
    words.addAll(new String[] { "個入", "こいり" });
    FuriganaGenerator generator = new FuriganaGenerator() {};
    generator.setConverter(new Converters.ConverterChain(new Converters.CounterWordConverter(words)));

    generator.register("黒毛和牛カルビ　12個入");
    generator.register("ABC");
    assertEquals(Arrays.asList("黒毛和牛カルビ"), generator.collected.first);

    generator.endPreparation();
    generator.furiganaMap.put("黒毛和牛カルビ", "くろげわぎゅうかるび");
    assertEquals("くろげわぎゅうかるび　12こいり", generator.toFurigana("黒毛和牛カルビ　12個入"));
  }
}
