/*
 * The constructor loads the design's FreeMarker template text and compiles it once, storing any
 * failure in initError. Render then runs the template against a model to produce XML text. It
 * parses that text with a Digester whose rules come from an ElementRegistry built on the design's
 * root element class, checks the resulting tree and wraps everything in a LabelStatus. Apart from
 * a null model, failures are reported through the status's error string, not thrown.
 */
package com.cm55.gs.db.label;

import com.cm55.third.digester.Element2;
import com.cm55.third.digester.ElementHolder;
import com.cm55.third.digester.ElementRegistry;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.RulesBase;

/**
 * ラベルテンプレートを使って、モデルからラベル要素ツリーを作成するクラス
 * <ol>
 * <li>テンプレートを処理してXML文字列を得る。
 * <li>出力要素ツリーを作成する。
 * </ol>
 */
public class LabelRenderer {
  private static final Logger log = LoggerFactory.getLogger(LabelRenderer.class);

  /** ラベルテンプレート定義 */
  private final LabelDesign labelDesign;

  /** 初期化エラー。テンプレート取得時のエラー */
  private Exception initError;

  /** FreeMarker定義 */
  private Configuration configuration;

  /** テンプレート */
  private Template template;

  /**
   * コンストラクタ。
   */
  LabelRenderer(LabelDesign labelDesign) {
    this.labelDesign = labelDesign;
    this.configuration = new Configuration();
    configuration.setObjectWrapper(new DefaultObjectWrapper());
    // If getTemplate throws, the exception is kept and no template is compiled; render then
    // returns that error on every call.
    String templateString = null;
    try {
      // テンプレートを読み込む。読み込みエラーの場合はinitErrorにセットする。
      templateString = labelDesign.getTemplate();
    } catch (Exception ex) {
      initError = ex;
    }
    if (templateString != null) {
      StringReader sr = new StringReader(templateString);
      try {
        // FreeMarkerテンプレートをパース。失敗したらinitErrorにセット
        template = new Template("template", sr, configuration);
      } catch (IOException e) {
        initError = e;
      }
      sr.close();
    }
  }

  /**
   * ラベルデザインを取得する
   */
  public LabelDesign getLabelDesign() {
    return labelDesign;
  }


  /**
   * FreeMarkerモデルを使って具体的なラベル要素ツリーを作成する。
   * 
   * @param rootMap FreeMarkerモデル
   * 
   * @return ラベル状態
   */
  public LabelStatus render(Object rootMap) {

    if (rootMap == null) throw new NullPointerException();

    // A construction error short-circuits rendering, so the status has neither output nor tree.
    if (initError != null) {
      return new LabelStatus(labelDesign, initError.getMessage(), null, null);
    }

    String error = null;
    
    String fmOutput = null;
    Element2 rootElement = null;
    
    try {

      // テンプレートを処理して文字列を得る
      Writer writer = new StringWriter();
      template.process(rootMap, writer);
      writer.close();
      // The generated XML is stored before parsing, so it remains available in the status even
      // when parsing fails.
      fmOutput = ""+writer; // XML文字列が出力される

      // パーサを取得して解析する
      Digester digester = getDigester();
      StringReader sr = new StringReader(fmOutput);
      Element2 newRootElement = (Element2) digester.parse(sr);
      // The tree is assigned only after check passes, so a failed check leaves the root element
      // null.
      newRootElement.check();
      rootElement = newRootElement;
      
    } catch (Exception ex) {
      log.error("エラー発生", ex);
      error = ex.getMessage();
    }
    return new LabelStatus(labelDesign, error, fmOutput, rootElement);
  }

  /**
   * Digesterを取得する
   */
  private Digester getDigester() throws Exception {

    // A new Digester is built for every render, using the root element class of the design.
    Class<? extends Element2> rootClass = labelDesign.getRootElementClass();
    Digester newDigester = new Digester();
    // 外部エンティティを読み込まない
    newDigester.setFeature("http://xml.org/sax/features/external-general-entities", false);
    newDigester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    ElementRegistry parser = new ElementRegistry(newDigester, rootClass);

    RulesBase rulesBase = new RulesBase() {

      // An element pattern that the registry does not know, or that has no rules, aborts the
      // parse; render catches this and reports it as the error.
      public List match(String namespaceUri, String pattern) {

        ElementHolder holder = parser.findHolder(pattern);
        if (holder == null) {
          throw new RuntimeException("Element not found for " + pattern);
        }

        List rules = holder.getRules();
        if (rules.size() == 0) {
          throw new RuntimeException("Element not found for " + pattern);
        }
        return rules;
      }

    };

    newDigester.setRules(rulesBase);
    return newDigester;
  }

}
