/*
 * Base of the elements that a Digester builds from XML: each element keeps its parent and its
 * children in document order. addChild is what the digesting rules call for a nested element, and
 * check validates the finished tree, by default each child in turn.
 */
package com.cm55.third.digester;

import java.util.ArrayList;
import java.util.List;

public abstract class Element2 {

  /** 親要素。最上位ならnull */
  protected Element2 parent;

  /** 子要素 */
  protected final List<Element2> children = new ArrayList<>();

  public void addChild(Element2 child) {
    child.parent = this;
    children.add(child);
  }

  public Element2 getParent() {
    return parent;
  }

  /** 要素ツリーを検査する。不正なら例外を投げる */
  public void check() {
    for (Element2 child : children) child.check();
  }
}
