/*
 * Turns one annotated element class into the Commons Digester rules that build it. The rules
 * create an instance, copy XML attributes onto its properties and, for non-top elements, hand the
 * instance to the parent's addChild. They are bound to the given Digester and exposed through
 * getRules, while ElementRegistry links holders through the children map.
 */
package com.cm55.third.digester;

import com.cm55.gs.InjectorHolder;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;
import com.cm55.util.bean.BeanMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreateRule;
import org.apache.commons.digester.Rule;
import org.apache.commons.digester.SetNextRule;
import org.apache.commons.digester.SetPropertiesRule;
import org.xml.sax.Attributes;

/**
 * Elementクラスに対応するDigester用ルールモデル
 *
 */
public class ElementHolder {

  private static final Logger log = LoggerFactory.getLogger(ElementHolder.class);

  /**
   * 対応するElement2のクラス
   */
  private Class<? extends Element2> clazz;

  /**
   * 対応するアノテーション情報
   */
  XmlElement annotation;

  /**
   * 子供
   */
  Map<String, ElementHolder> children = new HashMap<>();

  /**
   * Digesterのルール
   */
  private List<Rule> rules = new ArrayList<>();

  ElementHolder(Digester digester, boolean top, Class<? extends Element2> clazz) {
    this.clazz = clazz;
    // The annotation supplies the tag name and child types used by tagName and ElementRegistry.
    this.annotation = clazz.getAnnotation(XmlElement.class);

    // Objectルールを追加
    rules.add(createObjectRule());

    // Propertyルールを追加
    rules.add(createPropertiesRule());

    // 最上位要素でない場合は、親要素のaddChild()で親に追加する。
    if (!top) {
      // SetNextRule acts at the end of the element: it calls addChild on the object beneath the
      // top of the stack and passes the top. It therefore relies on the created object still being
      // pushed.
      rules.add(new SetNextRule("addChild"));
    }

    // Digesterを設定
    for (Rule rule : rules) {
      // The rules are bound here rather than through Digester.addRule, and the begin method in
      // createObjectRule reads digester from this binding.
      rule.setDigester(digester);
    }

  }

  /**
   * ObjectCreateRuleを作成。
   * インスタンスはInjectorHolder経由で生成する。
   */
  private ObjectCreateRule createObjectRule() {
    // Overrides begin so the instance comes from InjectorHolder.get for the loaded class instead
    // of being instantiated by the rule itself; the inherited end of ObjectCreateRule pops it
    // again.
    return new ObjectCreateRule(clazz) {

      @Override
      public void begin(Attributes attributes) throws Exception {
        String realClassName = className; // デフォルトはclazz.getName()

        // クラス名属性が指定されている場合はその名前が正しいクラス名である
        if (attributeName != null) {
          String value = attributes.getValue(attributeName);

          // 実際のクラス名が指定されるはずだが、指定されてない場合はデフォルトの名前を使う
          if (value != null)
            realClassName = value;
        }

        // クラスを取得
        Class<?> clazz = digester.getClassLoader().loadClass(realClassName);

        // InjectorHolder経由でインスタンスを生成
        Object instance = InjectorHolder.get(clazz);

        // DigesterのStackに乗せる
        digester.push(instance);
      }
    };
  }

  /**
   * SetPropertiesRuleを作成。属性名とプロパティ名の対応はBeanMapperから得る
   */
  private SetPropertiesRule createPropertiesRule() {
    Pair<String[], String[]> arrays = new BeanMapper(clazz).splitNames();
    // BeanMapper's pair supplies parallel arrays matched by index: first the XML attribute names,
    // second the bean property names they map to.
    return new SetPropertiesRule(arrays.first, arrays.second) {

      {
        // 対応するプロパティの無い属性はエラーとする
        setIgnoreMissingProperty(false);
      }
    };
  }

  String tagName() {
    return annotation.tagName();
  }

  @Override
  public String toString() {
    return tagName();
  }

  public List<Rule> getRules() {
    return rules;
  }
}
