/*
 * Segment converters for the furigana generator. WordTable holds counter words with their
 * readings; CounterWordConverter gives a number followed by one of them its reading and leaves
 * the rest to later converters; ConverterChain is the whole segmenter: it splits at separators,
 * keeps only segments with kanji, runs them through the given converters in order and sends the
 * kanji runs of what is left for reading.
 */
package com.cm55.util.convert;

import com.cm55.util.furigana.FuriganaGenerator.FilterHandler;
import com.cm55.util.furigana.FuriganaGenerator.KanjiRunHandler;
import com.cm55.util.furigana.FuriganaGenerator.NumberUnitHandler;
import com.cm55.util.furigana.FuriganaGenerator.SegmentHandler;
import com.cm55.util.furigana.FuriganaGenerator.SeparatorHandler;
import com.cm55.util.furigana.HalfwidthConverter;
import com.cm55.util.furigana.HankakuConverter;

import java.util.LinkedHashMap;
import java.util.Map;

public class Converters {

  /** 語と読みの表 */
  public static class WordTable {
    public final Map<String, String> readings = new LinkedHashMap<String, String>();

    /** 語、読み、語、読み…の順の配列を登録する */
    public void addAll(String[] pairs) {
      if (pairs.length % 2 != 0) throw new IllegalArgumentException("odd length");
      for (int i = 0; i < pairs.length; i += 2) readings.put(pairs[i], pairs[i + 1]);
    }
  }

  /** 数値＋助数詞に読みをつける */
  public static class CounterWordConverter extends NumberUnitHandler {
    public CounterWordConverter(WordTable table) {
      // NumberUnitHandler looks units up in half-width lower-case form, so the words are stored so.
      for (Map.Entry<String, String> e : table.readings.entrySet()) {
        register(HankakuConverter.convert(HalfwidthConverter.convert(e.getKey())).toLowerCase(), e.getValue());
      }
    }
  }

  /** 区切り、漢字を含む部分の選択、指定の変換、漢字部分の切り出しの順に処理する */
  public static class ConverterChain extends SegmentHandler {
    private final SegmentHandler[] converters;
    private final SegmentHandler kanjiRuns = new KanjiRunHandler();
    private final SegmentHandler segmenter;

    public ConverterChain(SegmentHandler... converters) {
      this.converters = converters;
      segmenter = new SeparatorHandler(new FilterHandler(new Stage(0)));
    }

    @Override
    public void process(String s, SegmentHandler anchor) {
      segmenter.process(s, anchor);
    }

    /** converters[index]以降を適用する */
    private class Stage extends SegmentHandler {
      private final int index;

      private Stage(int index) {
        this.index = index;
      }

      @Override
      public void process(String s, final SegmentHandler anchor) {
        if (index == converters.length) {
          kanjiRuns.process(s, anchor);
          return;
        }
        final Stage rest = new Stage(index + 1);
        converters[index].process(s, new SegmentHandler() {
          @Override
          public void process(String x, SegmentHandler unused) {
            rest.process(x, anchor);
          }
          @Override
          public void passThrough(String x, SegmentHandler unused) {
            anchor.passThrough(x, null);
          }
        });
      }
    }
  }
}
