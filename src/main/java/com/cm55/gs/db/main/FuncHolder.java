/*
 * A menu entry that names a function by its program id (funcName) and shows a title that may
 * differ from the function's default title. The function object itself is transient. After
 * construction from XML or deserialization it is null until setMainFuncs looks funcName up in the
 * supplied map. While it is null, both title methods return the plain title.
 */
package com.cm55.gs.db.main;

import com.cm55.third.xml.ElementDef;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.reflect.AttrSetter;

import java.io.PrintWriter;
import java.util.Map;

/**
 * 機能ホルダー
 * 
 * 各機能は、プログラムIDによって識別される。 ホルダーのtitleは機能の既定タイトルと異なる呼称を持つことができる。
 * 
 */
@BeanMarker
@Persistent

@ElementDef(tagName = "funcHolder")
public class FuncHolder extends GroupElement implements Cloneable {

  /** シリアルバージョン */
  private static final long serialVersionUID = 1L;

  private static final Logger logger = LoggerFactory.getLogger(FuncHolder.class);

  /**
   * タイトル。
   * 
   * MainFuncの既定タイトルとは別の呼称を設定できる。
   */
  protected String title;

  /** プログラムID */
  protected String funcName;

  /** 実体（永続化しない) */
  protected transient MainFunc func;


  /**
   * 永続化で利用するコンストラクター。
   */
  private FuncHolder() {
    title = "";
    funcName = "";
    func = null;
  }

  /**
   * 実装のためのコンストラクター
   * 
   * @param title 既定タイトルと異なる呼称
   * @param func 機能の実体
   */
  public FuncHolder(String title, MainFunc func) {
    // タイトルなしの場合、既定タイトルを利用する
    if (title == null)
      title = func.getDefaultTitle();
    this.title = title;
    funcName = func.getName();
    this.func = func;
  }

  public void setMainFuncs(Map<String, MainFunc> mainFuncMap) {
    // A name missing from the map leaves func null.
    func = mainFuncMap.get(funcName);
  }

  /**
   * ボタンタイトルを返す。 権限がROOTでない機能の場合は先頭に*をつける。
   */
  @Override
  public String getTitle() {
    String title;
    // Example: title "端末設定" with a REGISTER function gives "*端末設定"; with ROOT, or with no function
    // resolved, it stays "端末設定".
    if (func == null || func.getPermission() == MainFunc.Permission.ROOT) {
      title = this.title;
    } else {
      // それとわかるような、ある種の表記を追加
      title = "*" + this.title;
    }
    return title;
  }

  /**
   * 詳細な表題を返す。 機能が設定されている場合は、タイトルの後に既定のタイトルを併記する。
   */
  @Override
  public String getDetailedTitle() {
    if (func == null) {
      return title;
    }
    // Appends the function's default title after a full-width space, inside full-width
    // parentheses.
    return title + "　（" + func.getDefaultTitle() + "）";
  }

  /**
   * タイトルを設定する
   * 
   * @param title
   */
  @AttrSetter(property = "title")
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * funcNameを設定する。
   * 
   * @param funcName
   */
  @AttrSetter(property = "funcName")
  public void setFuncName(String funcName) {
    this.funcName = funcName;
  }

  /**
   * 関連する機能オブジェクトを返す
   *
   * @return
   */
  public MainFunc getFunction() {
    return func;
  }

  public void output(PrintWriter out, int level) {
    String indent = indentOf(level);
    out.println(indent + "<funcHolder title=\"" + escapeXml(title) + "\" funcName=\"" + escapeXml(funcName) + "\"/>");
  }

  static String escapeXml(String s) {
    if (s == null)
      return null;
    // & is replaced first so the ampersands of the later entities are not escaped again; a<"b"
    // becomes a&lt;&quot;b&quot;. A null input is returned as null.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public void check() {
  }
}
