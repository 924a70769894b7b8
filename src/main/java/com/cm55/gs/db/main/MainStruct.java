/*
 * Base for the layout tree nodes, giving them the Element interface used by the XML parser. The
 * tag name comes from each class's ElementDef annotation. The child methods throw
 * UnsupportedOperationException unless a container subclass overrides them.
 */
package com.cm55.gs.db.main;

import com.cm55.third.xml.Element;
import com.cm55.third.xml.ElementDef;
import com.cm55.util.Persistent;
import com.cm55.util.StringUtil;
import com.cm55.util.reflect.ClassReflection;

import java.io.Serializable;

/**
 * 構造クラスの基本
 * 
 */
@Persistent
public abstract class MainStruct implements Serializable, Element {

  /** バージョン番号 */
  private static final long serialVersionUID = 1L;

  public String getTagName() {
    // If a subclass lacks ElementDef, getAnnotation returns null and this line throws
    // NullPointerException.
    ElementDef elemType = getClass().getAnnotation(ElementDef.class);
    return elemType.tagName();
  }

  public void addChild(Element child) {
    throw new UnsupportedOperationException();
  }

  public int childCount() {
    throw new UnsupportedOperationException();
  }

  public Element getChild(int index) {
    throw new UnsupportedOperationException();
  }

  public Iterable<Element> children() {
    throw new UnsupportedOperationException();
  }

  protected static String indentOf(int level) {
    // Two spaces per level: level 2 gives four spaces.
    return StringUtil.repeat(' ', level * 2);
  }

  public String toString(String indent) {
    Class<? extends Element> cls = this.getClass();
    ElementDef elemType = cls.getAnnotation(ElementDef.class);
    ClassReflection.get(cls);
    return cls.getSimpleName() + ", tagName:" + elemType.tagName();
  }
}
