/*
 * Root element of a report layout. It holds exactly one child and supplies the default font
 * settings that Element2's inherited font lookups fall back to. It delegates validation to that
 * child and writes itself and the child as indented tags.
 */
package com.cm55.gs.report;

import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.third.digester.XmlElement;

import java.io.PrintStream;

/**
 * 帳票。子要素は一つだけ持つ。
 */
@BeanMarker
@XmlElement(tagName = "report", childTypes = {FreeLayout.class})
public class Report extends Element2 {

  private static final Logger log = LoggerFactory.getLogger(Report.class);

  // Setting all four font fields here ends every inherited-font lookup at the report, so
  // descendants without their own values get these defaults.
  public Report() {
    // 文字フォント名を標準設定しておく
    this.fontName = "ＭＳ ゴシック";
    // 標準文字サイズ
    this.fontSize = 3d;
    // 太字をデフォルトとしない
    this.fontBold = false;       
    // 斜体をデフォルトとしない
    this.fontItalic = false;
    initChildren();
  }

  /** 子要素に位置合わせレイアウトが設定される。 */
  public void addChild(Box box) {
    if (log.isTraceEnabled()) log.trace("Report.setBox "+box);
    // A second child is rejected, which keeps the single-child rule that check and output rely on.
    if (children.size() > 0) throw new LayoutException("Multiple content");
    super.addChild(box);
  }
  
  /** 検査する */
  public void check() throws LayoutException {
    // An empty report is an error; otherwise the only child's check does the validation.
    if (children.size() == 0) throw new LayoutException("No content");
    ((Element2)children.get(0)).check();
  }
  
  @Override
  public final void output(PrintStream out, int level) {
    String tagName = getTagName();
    String indent = indentation(level);
    out.println(indent+"<"+tagName+attributes()+">");
    // Output also works when no child was added, and then gives an empty element.
    if (children.size() > 0) {
      Box box = (Box)children.get(0);
      box.output(out, level + 1);
    }
    out.println(indent+"</"+tagName+">");
  }
}
