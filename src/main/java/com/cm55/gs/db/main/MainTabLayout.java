/*
 * Holds the predefined tab layouts, each a description paired with a mainTab XML string. The XML
 * follows the format that MainTab.output writes, with groups of funcHolder and funcSeparator
 * elements. Each funcName is the key that FuncHolder.setMainFuncs later looks up in the function
 * map, so a name missing from that map leaves its entry without a function. findByDesc picks a
 * layout from the layouts array by its description.
 */
package com.cm55.gs.db.main;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class MainTabLayout {
  
  private static final Logger logger = LoggerFactory.getLogger(MainTabLayout.class);
  
  /**
   * Lookup key for findByDesc. It need not match the mainTab title inside xml: secondLayout pairs
   * "ホテル・病院売店" with "売店".
   */
  public final String desc;
  
  /**
   * Layout text; the spaces between elements sit inside the string literals, so they are only
   * whitespace between tags.
   */
  public final String xml;
  
  public MainTabLayout(String desc, String xml) {
    this.desc = desc;
    this.xml = xml;
  }

  /**
   * Six function groups; each funcSeparator adds a blank line between entries of the same group.
   */
  public static MainTabLayout defaultLayout = new MainTabLayout("農産物直売所",
      "" +
          "<mainTab title=\"農産物直売所\">" +
            "  <funcGroup title=\"設定１\">" +
              "    <funcHolder title=\"ｲﾝｽﾄｱJAN\" funcName=\"instoreJan\"/>" +
              "    <funcSeparator/>" +
              "    <funcHolder title=\"入出金種別\" funcName=\"registerActivityKind\"/>" +
              "    <funcHolder title=\"返品理由\" funcName=\"customerReturnReason\"/>" +
              "    <funcSeparator/>" +
              "    <funcHolder title=\"端末設定\" funcName=\"aloneTerminal\"/>" +
            "  </funcGroup>" +
            "  <funcGroup title=\"設定２\">" +
              "    <funcHolder title=\"レジ機器設定\" funcName=\"registerDevice\"/>" +
              "    <funcHolder title=\"レシート設定\" funcName=\"receiptSetting\"/>" +
              "    <funcSeparator/>" +
              "    <funcHolder title=\"商品ラベル\" funcName=\"goodsLabelDesign\"/>" +
            "  </funcGroup>" +
            "  <funcGroup title=\"設定３\">" +
              "    <funcHolder title=\"個人一覧\" funcName=\"personList\"/>" +
              "    <funcSeparator/>" +
              "    <funcHolder title=\"スタッフ一覧\" funcName=\"staffList\"/>" +
            "  </funcGroup>" +
            "  <funcGroup title=\"準備\">" +
              "    <funcHolder title=\"ﾒｰｶｰ一覧\" funcName=\"makerList\"/>" +
              "    <funcSeparator/>" +
              "    <funcHolder title=\"商品ｸﾞﾙｰﾌﾟ\" funcName=\"goodsGroupList\"/>" +
              "    <funcSeparator/>" +
              "    <funcHolder title=\"NON-PLUﾗﾍﾞﾙ\" funcName=\"nonpluLabelPrint\"/>" +
            "  </funcGroup>" +
            "  <funcGroup title=\"販売\">" +
              "    <funcHolder title=\"レジスター\" funcName=\"registerFrame\"/>" +
            "  </funcGroup>" +
            "  <funcGroup title=\"集計ほか\">" +
              "    <funcHolder title=\"売上集計\" funcName=\"makerGroupCount\"/>" +
              "    <funcSeparator/>" +
              "    <funcHolder title=\"予定集計\" funcName=\"recountScheduled\"/>" +
              "    <funcHolder title=\"商品分類別\" funcName=\"goodsClassTreeSalesSum\"/>" +
              "    <funcSeparator/>" +
              "    <funcHolder title=\"バックアップ\" funcName=\"backup\"/>" +
            "  </funcGroup>" +
          "</mainTab>"
      );

  /**
   * Also six groups. Compared with defaultLayout, it drops instoreJan, the label and maker entries
   * and the sales totals, and adds goods import, the goods class tree and the receivables entries.
   */
  public static MainTabLayout secondLayout = new MainTabLayout("ホテル・病院売店","<mainTab title=\"売店\">" +
      "  <funcGroup title=\"設定１\">" +
      "    <funcHolder title=\"入出金種別\" funcName=\"registerActivityKind\"/>" +
      "    <funcHolder title=\"返品理由\" funcName=\"customerReturnReason\"/>" +
      "    <funcSeparator/>" +
      "    <funcHolder title=\"端末設定\" funcName=\"aloneTerminal\"/>" +
      "  </funcGroup>" +
      "  <funcGroup title=\"設定２\">" +
      "    <funcHolder title=\"レジ機器設定\" funcName=\"registerDevice\"/>" +
      "    <funcHolder title=\"レシート設定\" funcName=\"receiptSetting\"/>" +
      "    <funcSeparator/>" +
      "  </funcGroup>" +
      "  <funcGroup title=\"設定３\">" +
      "    <funcHolder title=\"個人一覧\" funcName=\"personList\"/>" +
      "    <funcSeparator/>" +
      "    <funcHolder title=\"スタッフ一覧\" funcName=\"staffList\"/>" +
      "  </funcGroup>" +
      "  <funcGroup title=\"商品\">" +
      "    <funcHolder title=\"商品ｲﾝﾎﾟｰﾄ\" funcName=\"goodsImport\"/>" +
      "    <funcSeparator/>" +
      "    <funcHolder title=\"商品分類\" funcName=\"goodsClassTree\"/>" +
      "  </funcGroup>" +
      "  <funcGroup title=\"販売\">" +
      "    <funcHolder title=\"レジスター\" funcName=\"registerFrame\"/>" +
      "    <funcSeparator/>" +
      "    <funcHolder title=\"請求書一覧\" funcName=\"customerDebtNoteList\"/>" +
      "    <funcHolder title=\"売掛リスト\" funcName=\"allReceivableList\"/>" +
      "    <funcHolder title=\"売掛入金履歴\" funcName=\"registerCreditRecHist\"/>" +
      "  </funcGroup>" +
      "  <funcGroup title=\"集計\">" +
      "    <funcHolder title=\"予定集計\" funcName=\"recountScheduled\"/>" +
      "    <funcSeparator/>" +
      "    <funcHolder title=\"商品分類別\" funcName=\"goodsClassTreeSalesSum\"/>" +
      "    <funcSeparator/>" +
      "    <funcHolder title=\"バックアップ\" funcName=\"backup\"/>" +
      "  </funcGroup>" +
      "</mainTab>");

  /**
   * Declared after the two layouts because static initializers run in textual order; placed
   * earlier, it would hold nulls. It keeps the objects present at class initialization, so
   * assigning a new value to defaultLayout later does not change this array.
   */
  public static final MainTabLayout[] layouts = {
    defaultLayout, secondLayout
  };

  /**
   * Linear search with equals on each layout's desc; an unknown or null desc returns null.
   */
  public static MainTabLayout findByDesc(String desc) {
    for (MainTabLayout layout: layouts) {
      if (layout.desc.equals(desc)) return layout;
    }
    return null;
  }

}
