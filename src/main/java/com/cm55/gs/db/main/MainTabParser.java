/*
 * Parses mainTab XML into a MainTab tree with Commons Digester. createDigester attaches a
 * BeanParser for the root class and a rule set that resolves every element path through it. parse
 * then disables DOCTYPE declarations and reads the string.
 */
package com.cm55.gs.db.main;

import com.cm55.third.xml.BeanParser;
import com.cm55.third.xml.Element;
import com.cm55.third.xml.ElementHolder;

import java.io.StringReader;
import java.util.List;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.RulesBase;

public class MainTabParser {
  
  public MainTab parse(String xml) throws Exception {
    
    // Digesterの作成
    Digester digester = createDigester(MainTab.class);
    // DOCTYPE宣言を拒否し、外部エンティティを読み込ませない
    digester.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    
    // 読み込み・解析
    StringReader reader = new StringReader(xml);
    return (MainTab)digester.parse(reader);
    
  }
  
  /**
   * Digesterを作成する。
   * 
   * @param rootClass ルートクラス
   * @return Digester
   */
  private Digester createDigester(Class<? extends Element> rootClass) {

    // Digesterを新規作成
    Digester digester = new Digester();
    
    // BeanParserを明示 ... XML中のタグの解析
    final BeanParser parser = new BeanParser(digester, rootClass);
    
    // digesterにRuleを設定
    digester.setRules(new RulesBase() {

      @Override
      public List match(String namespaceURI, String pattern) {
        // An element path that the BeanParser does not know, or one with no rules, stops parsing
        // with a RuntimeException.
        ElementHolder ck = parser.findElement(pattern);
        if (ck == null) throw new RuntimeException("Element not found for " + pattern);
        List l = ck.getRules();
        if (l.size() == 0) throw new RuntimeException("Element not found for " + pattern);
        return l;
      }
    });
    return digester;
  }
}
