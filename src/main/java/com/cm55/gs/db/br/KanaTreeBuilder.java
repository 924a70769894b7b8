/*
 * Builds a tree of elements grouped by reading. A subclass supplies each element's reading, the
 * root, child lookup and insertion. build sorts the input, then places each element either
 * directly under the root or under one of eleven kana group nodes, chosen by the first character
 * of its reading.
 */
package com.cm55.gs.db.br;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.Comparator;

/**
 * カナツリー構成ツール
 *
 */
public abstract class KanaTreeBuilder<S,D> {

  private static final Logger log = LoggerFactory.getLogger(KanaTreeBuilder.class);
  
  /**
   * These are the ascending lower bounds of the groups. Group i covers characters from entry i up
   * to, but not including, entry i+1, and '他' is the catch-all group.
   */
  public static final char[] hiraganaRanges = {
    'あ',
    'か',
    'さ',
    'た',
    'な',
    'は',
    'ま',
    'や',
    'ら',
    'わ',
    '他'
  };
  
  public static final int hiraganaRangeCount = hiraganaRanges.length;

  /** この件数以下ならば、すべてをルート直下に配置する */
  private static final int directLimit = 10;
  
  /**
   * 構築する
   */
  public D build(S[] source) {

    // 対象データを読みでソート
    Arrays.sort(source, new Comparator<S>() {
      @Override
      public int compare(S left, S right) {
        // Sorting in place reorders the caller's array. Insertion later walks it front to back, so
        // each node receives its elements in reading order.
        String l = getYomi(left), r = getYomi(right);
        return (l == null ? "" : l).compareTo(r == null ? "" : r);
      }
    });

    // ルートノードを取り出す
    D root = getRoot();

    // 件数が少なければ、すべてをルート直下に配置する
    if (source.length <= directLimit) {
      for (S s: source) {
        insert(root, s);
      }
      return root;
    }
      
    // 件数が多ければ、カナで大グループ分けする

    // 各要素の属するカナインデックスを算出しておく
    int [] indexes = new int[source.length];
    for (int i = 0; i < source.length; i++) {
      String kana = getYomi(source[i]);
      if (kana == null || kana.length() <= 0 ) {
        indexes[i] = hiraganaRangeCount-1; // なしは「他」
        continue;
      }
      char kanaChar = kana.charAt(0);
      indexes[i] = kanaIndexOf(kanaChar);
    }
    
    // カナごとに要素を配置する
    for (int i = 0; i < hiraganaRangeCount; i++) {
      // ルートを元に、そのカナに相当するノードを作成する
      D hiraNode = getOrCreateChild(root, hiraganaRanges[i]);
      
      // カナが合致する物を配置する
      for (int j = 0; j < source.length; j++) {
        // Every group node is requested before this filter runs, so even a group that receives no
        // element still gets a node.
        if (indexes[j] != i) continue;
        insert(hiraNode, source[j]);
      }
    }
    return root;
  }
  
  /** 前方優先でインデックスを求める */
  private static int kanaIndexOf(char c) {
    // Example: 'き' is at least 'か' and below 'さ', giving 1. Anything below 'あ', or at or above
    // '他', matches no pair and falls through to 10.
    for (int i = 0; i < hiraganaRangeCount-1; i++) {
      if (hiraganaRanges[i] <= c && c < hiraganaRanges[i+1]) return i;
    }
    return hiraganaRangeCount - 1;
  }
  
  /**
   * よみおしえて
   */
  protected abstract String getYomi(S t);
  
  /**
   * Dの生成/取得
   */
  protected abstract D getRoot();
  
  /**
   * 子を作成または取得
   */
  protected abstract D getOrCreateChild(D node, char c);
  
  /**
   * ノードに要素を挿入
   */
  protected abstract D insert(D node, S s);
  
}
