/*
 * Base of the elements that a Digester builds from XML: each element keeps its parent and its
 * children in document order. addChild is what the digesting rules call for a nested element, and
 * check validates the finished tree, by default each child in turn. getTagName is the tag of the
 * class's XmlElement annotation.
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

  /** 子要素リストを空から始める。子を持つ要素がコンストラクタで呼ぶ */
  protected void initChildren() {
    children.clear();
  }

  public Element2 getChild(int index) {
    return children.get(index);
  }

  public List<Element2> children() {
    return children;
  }

  /** {@link XmlElement}に指定されたタグ名 */
  public String getTagName() {
    return getClass().getAnnotation(XmlElement.class).tagName();
  }

  /** 要素ツリーを検査する。不正なら例外を投げる */
  public void check() {
    for (Element2 child : children) child.check();
  }
}
