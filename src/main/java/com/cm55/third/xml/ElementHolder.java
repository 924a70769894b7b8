/*
 * The Digester rule for one Element class. At the start of its tag the rule creates an instance
 * with the class's no-argument constructor (which may be private), passes each XML attribute to
 * the method marked @AttrSetter with that name, hands the instance to the enclosing element's
 * addChild unless it is the top element, and pushes it; at the end tag it pops it again. An
 * attribute with no setter is an error. children maps the tags allowed inside to their holders.
 */
package com.cm55.third.xml;

import com.cm55.util.reflect.ClassReflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Rule;
import org.xml.sax.Attributes;

public class ElementHolder {

  private final Class<? extends Element> clazz;
  private final boolean top;
  final String tagName;

  /** 子要素のタグ名→ElementHolder */
  final Map<String, ElementHolder> children = new HashMap<>();

  private final List<Rule> rules = new ArrayList<>();

  ElementHolder(Digester digester, boolean top, Class<? extends Element> clazz) {
    this.clazz = clazz;
    this.top = top;
    this.tagName = clazz.getAnnotation(ElementDef.class).tagName();
    Rule rule = new Rule() {
      @Override
      public void begin(String namespace, String name, Attributes attributes) throws Exception {
        Element element = create(attributes);
        if (!ElementHolder.this.top) ((Element)getDigester().peek()).addChild(element);
        getDigester().push(element);
      }

      @Override
      public void end(String namespace, String name) throws Exception {
        getDigester().pop();
      }
    };
    rule.setDigester(digester);
    rules.add(rule);
  }

  private Element create(Attributes attributes) throws Exception {
    Constructor<? extends Element> constructor = clazz.getDeclaredConstructor();
    constructor.setAccessible(true);
    Element element = constructor.newInstance();
    Map<String, Method> setters = ClassReflection.get(clazz).attrSetters;
    for (int i = 0; i < attributes.getLength(); i++) {
      String attr = attributes.getLocalName(i);
      if (attr == null || attr.length() == 0) attr = attributes.getQName(i);
      Method setter = setters.get(attr);
      if (setter == null) throw new IllegalArgumentException("<" + tagName + ">に属性" + attr + "はありません");
      setter.invoke(element, attributes.getValue(i));
    }
    return element;
  }

  public List<Rule> getRules() {
    return rules;
  }

  @Override
  public String toString() {
    return tagName;
  }
}
