/*
 * Builds a tree of rule holders from annotated element classes and resolves slash-separated XML
 * paths to a holder in that tree. The constructor walks each top class and its declared child
 * types recursively, caching one holder per class. findHolder later descends the tree one tag at a
 * time.
 */
package com.cm55.third.digester;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.digester.Digester;

/**
 * 登録されたトップレベル要素とその子孫の連想配列
 *
 */
public class ElementRegistry {

  private static final Logger log = LoggerFactory.getLogger(ElementRegistry.class);

  /**
   * トップレベル要素のタグ名→ElementHolderの連想配列
   */
  private Map<String, ElementHolder> holdersByTag = new HashMap<>();

  public ElementRegistry(Digester digester, Class<? extends Element2>... topClasses) {
    // This cache is shared across all top classes, so a class reachable from several parents gets
    // one holder. Top and child holders are cached separately, so each keeps its own top flag.
    Map<Class<? extends Element2>, ElementHolder> elementHolderMap = new HashMap<>();
    Map<Class<? extends Element2>, ElementHolder> topHolderMap = new HashMap<>();

    for (Class<? extends Element2> topClass : topClasses) {
      ElementHolder topHolder = new Object() {

        private ElementHolder buildHolder(boolean top, Class<? extends Element2> clazz) {
          // 既に作成されていたらそれを返す
          Map<Class<? extends Element2>, ElementHolder> cache = top ? topHolderMap : elementHolderMap;
          ElementHolder holder = cache.get(clazz);
          if (holder != null) {
            return holder;
          }

          // マッピング作成
          holder = new ElementHolder(digester, top, clazz);
          // Registering before recursing ends cycles, because a child type that refers back to an
          // ancestor finds the cached holder.
          cache.put(clazz, holder);

          // 子供について
          for (Class<? extends Element2> childClass : holder.annotation.childTypes()) {
            ElementHolder childHolder = buildHolder(false, childClass);
            // Children are keyed by tag name, so if two child types share a tag, only the last one
            // is kept.
            holder.children.put(childHolder.tagName(), childHolder);
          }
          return holder;
        }
      }.buildHolder(true, topClass);
      // Top holders are also keyed by tag, so a later top class with the same tag replaces an
      // earlier one.
      holdersByTag.put(topHolder.tagName(), topHolder);
    }
  }

  /**
   * 指定されたXMLパス全体名(slash区切り)pattern に対応するElementHolderをholdersByTagから求める。
   * @param pattern　パス文字列
   * @return 対応するElementHolder。存在しない場合はnull。
   */
  public ElementHolder findHolder(String pattern) {
    if (log.isTraceEnabled()) {
      log.trace("getHolderFor [" + pattern + "]");
    }

    // 要素名部分配列に分解
    String[] tagNames = pattern.split("/");

    // Top部分
    ElementHolder holder = holdersByTag.get(tagNames[0]);

    // 指定された要素は存在しない
    if (holder == null) {
      return null;
    }

    // 順に下に下りて行く
    for (int i = 1; i < tagNames.length; i++) {

      // Example: "a/b/c" looks up top "a", then its child "b", then b's child "c"; any missing
      // step returns null.
      ElementHolder nextHolder = holder.children.get(tagNames[i]);
      // 次の要素を含んでいない
      if (nextHolder == null) {
        return null;
      }

      holder = nextHolder;
    }
    return holder;
  }
}
