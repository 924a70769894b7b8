/*
 * An element of a tree read from XML by BeanParser: it knows its tag and holds the elements
 * nested in it, which the parser hands to addChild in document order.
 */
package com.cm55.third.xml;

public interface Element {

  /** タグ名 */
  String getTagName();

  /** 子要素を追加する */
  void addChild(Element child);

  int childCount();

  Element getChild(int index);

  Iterable<Element> children();
}
