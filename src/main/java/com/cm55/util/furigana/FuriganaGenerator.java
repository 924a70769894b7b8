/*
 * Builds reading text for strings in two phases. register sends each string through a chain of
 * SegmentHandlers and keeps the unique processed pieces in first-seen order; endPreparation turns
 * them into a map whose values start as null; ExternalFuriganaGenerator fills that map by writing
 * the pieces to a CSV file, running an external program, polling until it exits and reading the
 * returned pairs. toFurigana runs the same chain again and replaces each processed piece with its
 * mapped reading, copying passed-through text unchanged. Calls must come in the order
 * setSeparator, register, start, isFinished until true, then toFurigana.
 */
package com.cm55.util.furigana;

import com.cm55.util.CsvParser;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文字列に対するフリガナを生成する。
 */
public abstract class FuriganaGenerator {

  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(FuriganaGenerator.class);

  /** セグメンタ */
  protected SegmentHandler segmenter;

  /** 文をどの様にセグメントに分割するかを指定する */
  public void setSeparator(SegmentHandler separator) {
    // Must be set before register or toFurigana, both of which call it without a null check.
    this.segmenter = separator;
  }

  /** 分割と変換を行うハンドラ（Converters.ConverterChainなど）を指定する */
  public void setConverter(SegmentHandler converter) {
    setSeparator(converter);
  }

  /** フリガナ作成対象となる文字列を収集するためのリストとセット */
  protected Pair<List<String>, Set<String>> collected = new Pair<>(new ArrayList<>(), new HashSet<>());

  /**
   * フリガナ作成対象となる全ての文字列を登録する。
   */
  public void register(String original) {
    if (log.isTraceEnabled()) log.trace("register "+original);

    String[] parts = split(original);
    if (parts.length == 0) return;

    List<String> partsList = collected.first;
    Set<String> partsSet = collected.second;

    for (String p: parts) {
      // The list keeps first-seen order for the CSV and the set makes the duplicate check cheap;
      // registering the same piece twice adds it once.
      if (partsSet.contains(p)) continue;
      partsList.add(p);
      partsSet.add(p);
    }
  }

  protected String[] split(final String s) {
    List<String> result = new ArrayList<String>();
    // The anchor keeps pieces that reach the end of the chain through process and drops
    // pass-through text, so only pieces that toFurigana will later look up are collected.
    SegmentHandler anchor = new SegmentHandler() {
      public void process(String s, SegmentHandler anchor) {
        result.add(s);
      }
      public void passThrough(String s, SegmentHandler anchor) {

      }
    };
    segmenter.process(s, anchor);

    return result.toArray(new String[0]);
  }

  /** 最終的なフリガナ用Listと Map。*/
  protected List<String> partList;
  protected Map<String,String> furiganaMap;

  /** 登録されたフリガナリスト用文字列すべてに対するフリガナの取得を開始する。*/
  protected void endPreparation () {
    if (log.isTraceEnabled()) log.trace("endPreparation");    
    // This is the same list object as collected.first, not a copy.
    partList = collected.first;
    Set<String> partsSet = collected.second;
    furiganaMap = new HashMap<String,String>();
    // Every piece becomes a key with a null value, so readOutput can use containsKey to tell
    // registered pieces apart, and toFurigana treats a null value as having no reading.
    for (String part: partsSet) furiganaMap.put(part, null);
  }

  public String toFurigana(final String original) {
    if (log.isTraceEnabled()) log.trace("getFuriganaFor "+original);

    final StringBuilder buf = new StringBuilder();
    SegmentHandler anchor = new SegmentHandler() {
      public void process(String s, SegmentHandler anchor) {
        if (log.isTraceEnabled()) log.trace("body "+s);
        String replaced = furiganaMap.get(s);
        // Pieces that were never registered, or got no reading, come back as they are.
        if (replaced == null) replaced = s;
        buf.append(replaced);
      }
      public void passThrough(String s, SegmentHandler anchor) {
        // Separators and other passed-through text are appended verbatim, so the result keeps the
        // original punctuation and spacing.
        buf.append(s);
      }
    };

    segmenter.process(original, anchor);

    return buf.toString();
  }

  /** 外部パーサーを利用したフリガナ生成器。 */
  public static class ExternalFuriganaGenerator extends FuriganaGenerator {
    /** 外部パーサのプロセス */
    protected Process process;
    /** 入力CSVファイル */
    protected File inputFile;
    /** 出力CSVファイル */
    protected File outputFile;

    /**
     * 外部パーサをスタートする。
     * @param exeFile 外部パーサ実行ファイル。
     * @param tempFile テンポラリファイル。ファイル名には「.」を含むこと。
     * 出力ファイルは拡張子前に_Newを付けたものとなる。
     * tempdir/123.csv に対しては tempdir/123_New.csv となる。
     * @return 起動したプロセス
     */
    public Process start(File exeFile, File tempFile) throws IOException {
      // endPreparation runs here, so every register call must happen before start.
      endPreparation();
      inputFile = tempFile;

      // 入力CSVファイルを作成する
      writeInputCsv();

      // 起動する
      process = Runtime.getRuntime().exec(new String[]{exeFile.toString(), tempFile.toString()});
      // The program runs in parallel; its output is read only once isFinished sees it has exited.
      return process;
    }

    public File getOutputFile() { return outputFile; }

    /** 入力CSVファイルを作成。*/
    protected void writeInputCsv() throws IOException {
      if (log.isTraceEnabled()) log.trace("FList#createCSV ...");


      PrintStream out = new PrintStream(inputFile, "Windows-31J");
      try {
        out.println("氏名");
        // A fixed header line comes first, then one raw piece per line in registration order, in
        // the Windows-31J charset.
        for (String part: partList) out.println(part);

      } finally {
        out.close();
      }

      // 出力ファイルを設定
      String filePath = inputFile.toString();
      int dotIndex = filePath.lastIndexOf('.');
      // "_New" goes in before the last dot: "tmp/123.csv" becomes "tmp/123_New.csv"; a path with
      // no dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
      filePath = filePath.substring(0, dotIndex)+"_New"+filePath.substring(dotIndex);
      outputFile = new File(filePath);
      // Removes any stale output so that an earlier run's file is not read as this run's result.
      outputFile.delete();
    }

    /**
     * 外部フリガナ生成器が出力を終えたかどうかを判定する。
     */
    public boolean isFinished() throws IOException {
      // A null process means it was never started or its output has already been read, so true is
      // returned without reading again.
      if (process == null) return true;
      try {
        // exitValue throws IllegalThreadStateException while the process is still running; the
        // exit code itself is ignored.
        process.exitValue();
      } catch (Exception e) {
        return false;
      }
      // Cleared before reading, so a later call returns true at once and toFurigana's assertion
      // holds.
      process.getOutputStream().close();
      process.getInputStream().close();
      process.getErrorStream().close();
      process = null;

      readOutput();
      return true;
    }

    @Override
    public String toFurigana(String s) {
      assert process == null;
      return super.toFurigana(s);
    }

    /** 外部フリガナ生成器の出力CSVを読み込み、フリガナValueを設定する。*/
    protected void readOutput() throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(outputFile), "Windows-31J"));

      try {
        reader.readLine(); // ヘッダ行だが何もしない
        while (true) {
          String line = reader.readLine();
          if (line == null) break;

          String array[] = CsvParser.splitCsvLine(line); // 漢字とフリガナの2列（順序は問わない）

          // The two columns may come in either order: "東京,トウキョウ" and "トウキョウ,東京" both set the value
          // for the registered key "東京" to "トウキョウ".
          if (furiganaMap.containsKey(array[0])) {
            if (log.isTraceEnabled()) log.trace(array[0]+"->"+array[1]);
            furiganaMap.put(array[0], array[1]);
          } else if (furiganaMap.containsKey(array[1])) {
            if (log.isTraceEnabled()) log.trace(array[1]+"->"+array[0]);
            furiganaMap.put(array[1], array[0]);
          } else {
            System.err.println("?????");
          }

        }
      } finally {
        reader.close();
        // Both temporary files are deleted even if reading fails.
        inputFile.delete();
        outputFile.delete();
      }
    }
  }

  /**
   * セグメント処理。
   */
  public abstract static class SegmentHandler {
    /**
     * The next link in the chain; null marks the last link, which hands pieces to the anchor.
     */
    private final SegmentHandler next;
    public SegmentHandler() {
      next = null;
    }
    public SegmentHandler(SegmentHandler aNext) {
      next = aNext;
    }
    /**
     * The default forwards text unchanged; subclasses split text and call super.process or
     * super.passThrough on the pieces, so each piece goes on down the chain.
     */
    public void process(String s, SegmentHandler anchor) {
      if (next != null) {
        next.process(s, anchor);
      } else {
        anchor.process(s, null);
      }
    }
    /**
     * None of the handler subclasses here override this, so passed-through text skips the logic of
     * every later link and reaches the anchor as it is.
     */
    public void passThrough(String s, SegmentHandler anchor) {
      if (next != null) {
        next.passThrough(s, anchor);
      } else {
        anchor.passThrough(s, null);
      }
    }
  }

  /**
   * 区切り文字列によるセグメント区切り。
   */
  public static class SeparatorHandler extends SegmentHandler {
    private final static String PUNCTUATION_CHARS = "！”＃＄％＆’（）＝－～｜￥［］：；＋＜＞「」。、＾";
    public SeparatorHandler(SegmentHandler next) {
      super(next);
      for (char c: PUNCTUATION_CHARS.toCharArray()) separators.add(c);
      // Holds both the listed symbols and their HankakuConverter forms; the set is static and
      // refilled by each constructor, where duplicates are ignored.
      for (char c: HankakuConverter.convert(PUNCTUATION_CHARS).toCharArray()) separators.add(c);
    }

    /**
     * "東京 大阪" yields process("東京"), passThrough(" "), process("大阪"); each separator passes through
     * on its own, and empty pieces are never forwarded.
     */
    public void process(String s, SegmentHandler anchor) {
      StringBuilder buf = null;
      for (char c: s.toCharArray()) {
        if (isSeparator(c)) {
          if (buf != null) super.process(buf.toString(), anchor);
          buf = null;
          passThrough(c+"", anchor);
        } else {
          if (buf == null) buf = new StringBuilder();
          buf.append(c);
        }
      }
      if (buf != null) super.process(buf.toString(), anchor);
    }

    private final static Set<Character> separators = new HashSet<>();

    /** セパレータ文字かどうかを判定する。空白文字および登録された区切り記号でtrueとなる。*/
    protected boolean isSeparator(char c) {

      // This includes the ideographic space U+3000, since it is a Unicode space separator.
      if (Character.isWhitespace(c)) return true;
      if (separators.contains(c)) return true;

      return false;
    }
  }

  /**
   * 漢字を含む文字列のみを対象とする
   */
  public static class FilterHandler extends SegmentHandler {
    public FilterHandler() {

    }
    public FilterHandler(SegmentHandler next) {
      super(next);
    }

    @Override
    public void process(String original, SegmentHandler anchor) {
      // The whole segment is either forwarded or passed through; it is never split.
      if (containsKanji(original)) {
        super.process(original, anchor);
      } else {
        super.passThrough(original, anchor);
      }
    }

    protected boolean containsKanji(String s) {
      s = HankakuConverter.convert(s);

      for (char c: s.toCharArray()) {
        // Any character for which KanaClassifier.charWidth returns 0, after the HankakuConverter
        // step, makes the segment count.
        if (KanaClassifier.charWidth(c) == 0) return true;
      }
      return false;
    }
  }

  /**
   * 漢字を含む文字列の漢字部分に対してのみ、フリガナ処理が行われるようにする。
   */
  public static class KanjiRunHandler extends SegmentHandler {
    private final static Logger log = LoggerFactory.getLogger(KanjiRunHandler.class);

    /** 全角カナがUnicodeでどのブロックかを定義する。 */
    protected final static String HALFWIDTH_FULLWIDTH_BLOCK = "\\p{InHalfwidthAndFullwidthForms}";

    /** カタカナがUnicodeでどのブロックかを定義する。 */
    protected final static String KATAKANA_BLOCK = "\\p{InKatakana}";

    /** ひらがなブロックを表す。 */
    protected final static String HIRAGANA_BLOCK = "\\p{InHiragana}";

    /** 仮名用の合成Unicodeブロック。カタカナひらがな全角カナすべて。 **/
    protected final static String KANA_BLOCKS = HALFWIDTH_FULLWIDTH_BLOCK+KATAKANA_BLOCK+HIRAGANA_BLOCK;

    /** 漢字がUnicodeでどのブロックかを定義する。*/
    protected final static String KANJI_BLOCK = "\\p{InCJKUnifiedIdeographs}";

    private final static String KANA_RUN_REGEX = "["+KANA_BLOCKS+"]+";
    /**
     * Optional kana, at least one CJK ideograph, then any mix of kanji and kana, so kana next to
     * kanji go with the run: in "ABC東京タワー" the text "ABC" passes through and "東京タワー" is processed.
     */
    private final static String KANJI_RUN_REGEX = "["+KANA_BLOCKS+"]*"+KANJI_BLOCK+"+["+KANJI_BLOCK+KANA_BLOCKS+"]*";

    private static final Pattern KANJI_RUN_PATTERN = Pattern.compile(KANJI_RUN_REGEX);

    public KanjiRunHandler() {

    }
    public KanjiRunHandler(SegmentHandler t) {
      super(t);
    }

    @Override
    public void process(String s, SegmentHandler anchor) {
      if (log.isTraceEnabled()) log.trace("translate ["+s+"]");

      Matcher matcher = KANJI_RUN_PATTERN.matcher(s);
      int last = 0;
      while (true) {
        if (!matcher.find()) break;

        int start = matcher.start();
        int end = matcher.end();
        // last marks the end of the previous match, so any text between matches passes through in
        // order.
        if (last < start) super.passThrough(s.substring(last, start), anchor);
        String toNext = s.substring(start, end);
        super.process(toNext, anchor);
        last = end;
      }
      // Text after the final match, or the whole string when nothing matched, passes through.
      if (last < s.length()) super.passThrough(s.substring(last), anchor);
    }
  }

  /**
   * 数字、単位を扱う
   */
  public static class NumberUnitHandler extends SegmentHandler {
    private final static Logger log = LoggerFactory.getLogger(NumberUnitHandler.class);

    /** 半角・全角の数字 */
    private final static String DIGIT_CLASS = "[0-9０-９]";
    
    /** ドット */
    private final static String DOT_CLASS = "[.．]";

    /**
     * Half- or fullwidth digits, optional dots, optional digits: it matches "12.5", "３．０" and also
     * "12.".
     */
    protected Pattern NUMBER_PATTERN = Pattern.compile(DIGIT_CLASS+"+"+DOT_CLASS+"*"+DIGIT_CLASS+"*");

    /** key=単位、value=読み */
    protected Map<String,String> unitReadings = new HashMap<>();

    public NumberUnitHandler() {

    }
    public NumberUnitHandler(SegmentHandler next) {
      super(next);
    }

    public void register(String name, String yomi) {
      // Lookups use the unit after both converters and toLowerCase, so a key is found only if
      // stored in that form; a repeated name replaces the earlier reading.
      unitReadings.put(name, yomi);
    }
    public void registerAll(String[] units) {
      assert units.length%2 == 0;
      for (int i = 0; i< units.length; i+=2) {
        // Entries come in unit/reading pairs; with an odd length the assertion fails under -ea,
        // and otherwise units[i+1] throws ArrayIndexOutOfBoundsException.
        register(units[i], units[i+1]);
      }
    }

    @Override
    public void process(String original, SegmentHandler anchor) {
      if (log.isTraceEnabled()) log.trace("translate ["+original+"]");

      // 最後の数値とそれ以外を得る
      Pair<Integer,Integer>lastNumber = findLastNumber(original);
      if (lastNumber == null) {
        super.process(original, anchor);
        return;
      }
      
      int numberStart = lastNumber.first;
      int numberEnd = lastNumber.second;
      // 単位を得る。単位は数値より後ろの文字列。
      String unit = original.substring(numberEnd);

      if (log.isTraceEnabled()) {
        log.trace("number:"+original.substring(numberStart, numberEnd));
        log.trace("unit:"+unit);
      }

      // 単位を判定
      String hankakuUnit = HankakuConverter.convert(HalfwidthConverter.convert(unit)).toLowerCase();

      // 単位が半角英小文字のみからなる場合には最後の数値はそのまま出力される
      boolean allLower = true;
      // An empty unit leaves allLower true, so a trailing number with nothing after it also passes
      // through.
      for (char c: hankakuUnit.toCharArray()) {
        if (!('a'<=c&&c<='z')) {
          allLower = false; break;
        }
      }
      // For "長さ10cm" the number spans indices 2 to 4 and the unit is "cm", so "長さ" is processed
      // and "10cm" passes through unchanged.
      if (allLower) {
        // 数値よりも手前の処理
        if (numberStart > 0) process(original.substring(0, numberStart), anchor);
        // 数値以降を出力
        super.passThrough(original.substring(numberStart), anchor);
        return;
      }

      // 単位辞書から単位読みを得る
      String yomi = unitReadings.get(hankakuUnit);
      if (yomi != null) {
        // 数値よりも手前の処理
        if (numberStart > 0) process(original.substring(0, numberStart), anchor);
        // 数値はそのまま、続けて単位読みを出力する
        super.passThrough(original.substring(numberStart, numberEnd)+yomi, anchor);
        return;
      }

      // 単位が半角英小文字のみでない場合で、読みが辞書から得られなかった
      // 全体を処理する
      super.process(original, anchor);
    }

    /**
     * 与えられた文字列のうち、最後に現れる数値の開始位置と終了位置を取得する。
     * @param s 文字列
     * @return 数値が無い場合はnull
     */
    protected Pair<Integer,Integer> findLastNumber(String s) {
      Matcher matcher = NUMBER_PATTERN.matcher(s);
      int start = -1;
      int end = -1;
      while (true) {
        if (!matcher.find()) break;
        // Each find overwrites the bounds, so only the last match's start and exclusive end are
        // returned.
        start = matcher.start();
        end = matcher.end();
      }
      if (start < 0) return null;
      return new Pair<>(start, end);
    }
  }

  public static void main(String[] args) {
    String s = "０Ａ漢";
    // Prints isDigit and isUpperCase for each character: true,false for "０", false,true for "Ａ",
    // and false,false for "漢".
    for (char c: s.toCharArray()) {
      System.out.println(Character.isDigit(c) + ","+ Character.isUpperCase(c));      
    }
    
  }
}
