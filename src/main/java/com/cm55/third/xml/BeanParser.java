/*
 * Builds the ElementHolders of a tree of Element classes, starting from the root class and
 * following each class's ElementDef.childClasses, and finds the holder for a Digester pattern
 * such as "mainTab/funcGroup/funcHolder". A class met again under another parent shares its
 * holder.
 */
package com.cm55.third.xml;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.digester.Digester;

public class BeanParser {

  private final ElementHolder root;

  public BeanParser(Digester digester, Class<? extends Element> rootClass) {
    Map<Class<? extends Element>, ElementHolder> holders = new HashMap<>();
    root = new Object() {
      ElementHolder build(boolean top, Class<? extends Element> clazz) {
        ElementHolder holder = holders.get(clazz);
        if (holder != null) return holder;
        holder = new ElementHolder(digester, top, clazz);
        holders.put(clazz, holder);
        for (Class<? extends Element> child : clazz.getAnnotation(ElementDef.class).childClasses()) {
          ElementHolder childHolder = build(false, child);
          holder.children.put(childHolder.tagName, childHolder);
        }
        return holder;
      }
    }.build(true, rootClass);
  }

  /**
   * スラッシュ区切りのパターンに対応するElementHolderを得る。無ければnull
   */
  public ElementHolder findElement(String pattern) {
    String[] tags = pattern.split("/");
    if (!tags[0].equals(root.tagName)) return null;
    ElementHolder holder = root;
    for (int i = 1; i < tags.length && holder != null; i++) holder = holder.children.get(tags[i]);
    return holder;
  }
}
