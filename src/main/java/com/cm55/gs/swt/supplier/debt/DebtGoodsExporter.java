/*
 * Exports the goods on a debt model as one printable table. The table starts with the
 * user-configured goods columns from the first column set, followed by fixed columns for buying
 * type, delivery number, delivery date, charged date, supplier goods code, unit price, quantity
 * and received quantity. One row is added per goods slot of the model, and a child progress
 * counter advances once per row.
 */
package com.cm55.gs.swt.supplier.debt;

import com.cm55.gs.bl.supplier.DebtModel;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

/**
 * 請求対象の仕入商品一覧をテーブルとして出力する。
 */
@Persistent
public class DebtGoodsExporter extends GoodsExporter<DebtModel> {

  private static final long serialVersionUID = 1L;
  
  /**
   * Default title text telling the user which fixed columns are appended after the configured
   * goods columns.
   */
  @Override public String getDefaultTitle() {
    return 
      "「タイプ、納品No.、納品日、計上日、仕入先品番、仕入単価、仕入数、入荷済数」"+
        "の各列が自動で追加されます。";
  }
  
  /**
   * Returns an array holding exactly one table. The column headers are added before any row, so
   * every row's cells line up with the configured columns followed by the eight fixed ones.
   */
  @Override public Table2[] createTables(ProgressInfo progRoot, Session session, DebtModel model) {

    // Lets callers pass no progress; a private root is used instead.
    if (progRoot == null) progRoot = new ProgressInfo();
    
    PurchasePrice.PurchasePriceStore priceStore = (PurchasePrice.PurchasePriceStore) session.getStore(PurchasePrice.class);
    Supplier supplier = model.getSupplier();

    // Progress is sized to the goods count; inc is called once per row and done at the end.
    ProgressInfo prog = progRoot.addChild(null, model.getGoodsCount());

    Table2 table = new Table2();
    table.setTitle("請求対象一覧");

    // 商品のカラムIDリスト
    VarColArray hColumnIds = columns.getFirst();
    // The session is attached before getRowData is called for each goods record.
    hColumnIds.setSession(session);
    // 商品カラム
    for (VarColumn<?,?> aVarColumn: hColumnIds) {
      table.addColumns(new Column(aVarColumn.getTitle(), -aVarColumn.getWidth(), aVarColumn.getAlignment().ordinal()));
    }
    // その他カラム
    table.addColumns(
        new Column("タイプ", 2, 0),
        new Column("納品No.", 5, 2),
        new Column("納品日", 5, 0),
        new Column("計上日", 5, 0), 
        new Column("仕入先品番", 5, 2), 
        new Column("仕入単価", 5, 2),
        new Column("仕入数", 4, 2),
        new Column("入荷済数", 4, 2)
        );

    for (int i1 = 0; i1 < model.getGoodsCount(); i1++) {
      prog.inc();
      DebtModel.GoodsSlot s = model.getGoodsSlot(i1);
      BuyingGroup ag = s.getBuyingGroup();
      SupplierBuyingGoods g = s.getBuyingGoods();
      Goods goods = s.getGoods();
      Row row = table.addRow();
      // Goods cells come first and follow the configured column order, matching the headers added
      // above.
      for (Object obj: hColumnIds.getRowData(goods.f_id)) {
        row.addCell().setObject(obj);
      }
      // For any buying group other than NORMAL, quantity and received quantity are negated. For
      // example, a quantity of 3 in such a group is shown as -3.
      boolean invert = (ag.getBuyingType() != BuyingGroup.GroupKind.NORMAL);
      row.addCell().setObject(ag.getBuyingType().desc);
      row.addCell().setObject(ag.sbp_delivery_number);
      row.addCell().setObject(ag.sbp_delivery_date);
      row.addCell().setObject(ag.sbp_charged_date);
      // The supplier goods code is looked up from the purchase price store by the model's supplier
      // id and the goods id.
      row.addCell().setObject(priceStore.getGoodsCode(supplier.f_id, goods.f_id));
      GsPrice unitPrice = GsPrice.ZERO;
      unitPrice = g.sbg_unit_price;
      row.addCell().setObject(unitPrice);
      row.addCell().setObject(g.sbg_quantity.negateIf(invert));
      row.addCell().setObject(g.sbg_done.negateIf(invert));

    }
    prog.done();

    return new Table2[] {table};
  }

}
