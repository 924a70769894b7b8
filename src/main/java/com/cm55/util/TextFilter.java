/*
 * Text filters form a singly linked chain. Each filter's convert(char) transforms a character and
 * hands it to next, and flush travels the same path once the input is done. ChainConverter builds
 * its chain once, ending in a filter that collects characters into a buffer. For each string it
 * runs every character through the chain and flushes it before reading the result.
 */
package com.cm55.util;

/**
 * テキストフィルタ基底クラス
 * 
 *
 */
public class TextFilter {

  /** 次の要素。最後なら null */
  protected TextFilter next;

  public TextFilter(TextFilter next) {
    this.next = next;
  }

  /** 連鎖の最後に追加する */
  public void appendLast(TextFilter n) {
    // Recurses to the filter whose next is null and links n there, so n becomes the new end of the
    // chain.
    if (next != null) {
      next.appendLast(n);
    } else {
      next = n;
    }
  }

  /** 文字列を一文字ずつ変換する */
  public void convert(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      convert(chars[i]);
    }
  }

  /** 変換 */
  public void convert(char c) {
    // The base filter passes characters on unchanged; at the end of a chain, where next is null,
    // they go nowhere.
    if (next != null) {
      next.convert(c);
    }
  }

  /**
   * 終わったときにフラッシュする。
   */
  public void flush() {
    if (next != null)
      next.flush();
  }

  /**
   * フィルタの連鎖を生成する
   */
  static abstract public class ChainConverter {

    // 変換連鎖
    private TextFilter chain;

    // 作業用バッファ
    private StringBuffer buffer;

    /**
     * 連鎖させる変換フィルタのリストを生成する
     */
    abstract public TextFilter createChain(TextFilter last);

    public String convertString(String s) {
      if (chain == null) {
        // The chain is built on first use and then kept. Its terminal filter writes into the
        // buffer field as it stands at call time, which is why buffer is set before the chain
        // runs.
        chain = createChain(new TextFilter(null) {
          @Override
          public void convert(char c) {
            buffer.append(c);
          }
        });
      }
      buffer = new StringBuffer();
      chain.convert(s);
      // flush comes after all characters so that any filter holding output back can still emit it
      // into this buffer.
      chain.flush();
      String result = buffer.toString();
      buffer = null;
      return result;
    }
  }

  /**
   * 空白文字を削除する。
   */
  static public class WhitespaceRemover extends TextFilter {

    public WhitespaceRemover(TextFilter n) {
      super(n);
    }

    /**
     * 空白文字以外を後続へ委譲する。
     */
    @Override
    public void convert(char c) {
      if (!Character.isWhitespace(c)) {
        super.convert(c);
        return;
      }
    }
  }

  /**
   * 連続した空白文字を1文字にまとめる
   */
  static public class WhitespaceCollapser extends TextFilter {

    public WhitespaceCollapser(TextFilter n) {
      super(n);
    }

    boolean lastWasSpace;

    /**
     * 連続したスペースをまとめる。
     */
    @Override
    public void convert(char c) {
      // A run of whitespace becomes one space, so a, a tab, two blanks and b give "a b".
      // lastWasSpace belongs to the filter object and keeps its value between calls.
      if (!Character.isWhitespace(c)) {
        super.convert(c);
        lastWasSpace = false;
        return;
      }
      // 以前がホワイトスペースなので何もしない
      if (lastWasSpace) {
        return;
      }
      super.convert(' ');
      lastWasSpace = true;
    }

    /**
     * 入力の終わりで状態を初期化する。
     */
    @Override
    public void flush() {
      lastWasSpace = false;
      super.flush();
    }
  }

  /**
   * 小文字にする
   */
  static public class LowerCaseFilter extends TextFilter {
    public LowerCaseFilter(TextFilter n) {
      super(n);
    }

    @Override
    public void convert(char ch) {
      super.convert(Character.toLowerCase(ch));
    }
  }

}
