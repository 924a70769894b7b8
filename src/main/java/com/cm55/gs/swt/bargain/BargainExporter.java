/*
 * Exports one bargain as two tables, a data tab and a settings tab, and reports progress under two
 * child steps. The data tab has one row per bargain goods. Each row holds the configured variable
 * columns, then flyer number, period value, gross profit, and one cell per special day or
 * time-limited span. The settings tab lists the date and time selection, the special spans, and
 * each assembly goods with its members, their set counts and stock. Stock quantities are fetched
 * once into availMap before either table is built.
 */
package com.cm55.gs.swt.bargain;

import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Exporter registered for Bargain. Its variable columns come from the first entry of the inherited
 * columns.
 */
@Persistent
public class BargainExporter extends GoodsExporter<Bargain> {

  private static final long serialVersionUID = 1L;

  private static final Logger log = LoggerFactory.getLogger(BargainExporter.class);

  public BargainExporter() {
  }

  @Override
  public String getDefaultTitle() {
    // Tells the user which fixed columns are appended after the configured ones; these are the
    // columns added after the variable-column loop.
    return "「チラシNo.、期間値、粗利、日替・時間限定」の各列が自動で追加されます";
  }

  @Override
  public Table2[] createTables(ProgressInfo aProgress, Session session, Bargain bargain) {

    if (log.isTraceEnabled()) log.trace("getTables " + bargain);

    // A missing progress object is replaced by a local one so later calls need no null checks; the
    // child with 2 steps stands for the two pages.
    if (aProgress == null) aProgress = new ProgressInfo();
    ProgressInfo progArray = aProgress.addChild(null,2);

    // VarColumnを取得する
    VarColArray varColArray = columns.getFirst();

    // The session is set before any getRowData call below reads goods values.
    varColArray.setSession(session);

    BargainData data = bargain.getBargainData();

    // スペシャルデータ対象となっている商品IDリストを取得する
    Set<Long> goodsIds = new TreeSet<>(Arrays.asList(data.getGoodsIds()));

    // 日付
    EDate today = new EDate();

    // 商品IDリストについて、商品数量を取得する
    GoodsInventory.GoodsInventoryStore invStore =
      (GoodsInventory.GoodsInventoryStore)session.getStore(GoodsInventory.class);
    // Stock keyed by goods id for every id in the bargain. Ids with no entry come back null and
    // are shown as zero on the settings page.
    Map<Long, GsQuantity> availMap = invStore.getQuantityMap(goodsIds);

    // 商品IDリストについて、現在の販売価格を取得する
    PriceSlot.PriceSlotDao priceStore = (PriceSlot.PriceSlotDao)session.getStore(PriceSlot.class);
    priceStore.valuesLatest(goodsIds, PriceKind.Selling, today);

    // 商品IDリストについて、現在の原価を取得する
    priceStore.costMap(goodsIds, today);

    // テーブル
    ArrayList<Table2> tables = new ArrayList<Table2>();
    Table2 table;

    // タブ名を設定
    table = new Table2();
    tables.add(table);
    // The tab title starts with ○ for a valid bargain and × for an invalid one.
    String title = (bargain.bgn_valid) ? "○" : "×";
    table.setTitle(title + bargain.bgn_title + " データ");

    // ヘッダ列を設定
    ArrayList<com.cm55.gs.print.Column> colList = new ArrayList<com.cm55.gs.print.Column>();

    for (VarColumn vc : varColArray) {
      // The variable columns keep their own title and width, and their alignment is passed as the
      // enum ordinal.
      colList.add(new com.cm55.gs.print.Column(vc.getTitle(), -vc.getWidth(), vc.getAlignment().ordinal()));
    }
    colList.add(new com.cm55.gs.print.Column("ﾁﾗｼNo.", 3, 2));
    colList.add(new com.cm55.gs.print.Column("期間値", 5, 2));
    colList.add(new com.cm55.gs.print.Column("粗利", 2, 2));
    // One column per special span, labelled ※1, ※2 and so on; a bargain with 3 spans adds ※1 to
    // ※3.
    for (int i = 0; i < data.getSpecialCount(); i++) {
      colList.add(new com.cm55.gs.print.Column("※" + (i + 1), 5, 2));
    }
    table.setColumns(colList.toArray(new com.cm55.gs.print.Column[0]));

    // 各行のデータ
    BargainData.AbstractGoods[] goodsList = data.getAbstractGoodsArray();
    // One progress step per goods row.
    ProgressInfo prog = progArray.addChild("一覧ページ", goodsList.length);
    for (int i = 0; i < goodsList.length; i++) {
      prog.inc();
      Row row = table.addRow();
      // 商品タイプで分岐
      BargainData.AbstractGoods abstractGoods = goodsList[i];
      // Only real goods whose Goods resolves get variable-column values and a flyer number.
      // Unresolved goods and assembly goods get one "----" per variable column plus one for the
      // flyer column, so later cells stay under the right headers: 4 variable columns give 5
      // placeholders.
      if (abstractGoods instanceof BargainData.RealGoods) {
        BargainData.RealGoods realGoods = (BargainData.RealGoods)abstractGoods;
        Goods goods = realGoods.getGoods();
        if (log.isTraceEnabled()) {
          if (goods != null) {
            log.trace("realGoods " + goods.gds_name);
          } else {
            log.trace("no realGoods");
          }
        }
        if (goods != null) {
          // VarColumn
          for (Object obj : varColArray.getRowData(goods.f_id)) {
            row.addCell().setObject(obj);
          }
          row.addCell().setObject(abstractGoods.getFlyerNo());
        } else {
          for (int k = 0; k < varColArray.size(); k++) {
            row.addCell().setObject("----");
          }
          row.addCell().setObject("----");
        }
      } else if (abstractGoods instanceof BargainData.AssemblyGoods) {
        // VarColumn
        for (int k = 0; k < varColArray.size(); k++) {
          row.addCell().setObject("----");
        }
        BargainData.AssemblyGoods assemblyGoods = (BargainData.AssemblyGoods)abstractGoods;
        row.addCell().setObject("----");
      } else
        assert false;

      // 期間値
      GsPrice gsPrice = new GsPrice(abstractGoods.discountValue);
      // The discount value is wrapped as a price for display.
      row.addCell().setObject(gsPrice);

      // 粗利
      int interest = abstractGoods.getProfit(new EDate());
      // Profit is computed as of the moment the row is built.
      if (interest == 0) {
        row.addCell().setObject(0);
      } else {
        row.addCell().setObject(interest);
      }

      // 日替・時間限定の値
      for (int j = 0; j < data.getSpecialCount(); j++) {
        // Special discounts are looked up by goods position i and span j; a missing value is
        // written as 0.
        Integer value = data.getSpecialDiscount(i, j);
        if (value == null) {
          row.addCell().setObject(0);
        } else {
          row.addCell().setObject(value);
        }
      }
    }
    prog.done();

    // 設定ページ
    prog = progArray.addChild("設定ページ", 1);
    // The settings tab is a single wide text column with one line of text per row.
    table = new Table2();
    tables.add(table);
    title = (bargain.bgn_valid) ? "○" : "×";
    table.setTitle(title + bargain.bgn_title + " 設定");
    table.setColumns(new com.cm55.gs.print.Column[] // 列
    {new com.cm55.gs.print.Column("設定リスト", -100, 0)});
    Row r;
    r = table.addRow();
    r.addCell().setObject("期間日付・基本時間帯");
    r = table.addRow();
    // The full-width space indents the detail lines under their heading.
    r.addCell().setObject("　" + data.dateTimeSelection.describeDates());
    r = table.addRow();
    r.addCell().setObject("　" + data.dateTimeSelection.describeTimeSpans());
    r = table.addRow();
    r.addCell().setObject("日替・時間限定");
    for (int j = 0; j < data.getSpecialCount(); j++) {
      r = table.addRow();
      // Spans are numbered from 1, matching the ※ column headers on the data tab.
      r.addCell().setObject("　※" + (j + 1) + " " + data.getSpan(j).toString());
    }
    r = table.addRow();
    r.addCell().setObject("");
    // Only assembly goods are listed: a title row, then one row per member with code, name, maker,
    // JAN, the member count for sets, and current stock.
    for (int i = 0; i < data.getGoodsCount(); i++) {
      // 商品タイプで分岐
      BargainData.AbstractGoods abstractGoods = data.getAbstractGoods(i);
      if (abstractGoods instanceof BargainData.AssemblyGoods) {
        BargainData.AssemblyGoods assemblyGoods = (BargainData.AssemblyGoods)abstractGoods;
        r = table.addRow();
        r.addCell().setObject(assemblyGoods.getTitle());
        for (BargainData.AssemblyMember member : assemblyGoods.getMembers()) {
          Goods goods = member.getGoods(session);
          StringBuilder sb = new StringBuilder();
          sb.append("　" + goods.gds_code + " " + goods.getFullName() + " " + goods.getMakerName()
            + " " + goods.getJanString());
          if (assemblyGoods instanceof BargainData.SetGoods) {
            sb.append("　構成数：" + member.itemCount + "個");
          }
          GsQuantity qty = availMap.get(goods.f_id);
          // Goods with no stock entry are shown as zero.
          if (qty == null) qty = GsQuantity.ZERO;
          sb.append("　実在庫：" + qty);
          r = table.addRow();
          r.addCell().setObject(sb.toString());
        }
      }
    }
    prog.done();

    // Completes the top-level progress after both child steps are done.
    aProgress.done();

    return tables.toArray(new Table2[0]);
  }
}
