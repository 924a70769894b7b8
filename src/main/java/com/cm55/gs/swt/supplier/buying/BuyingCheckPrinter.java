/*
 * Prints a purchase-check report for one BuyingGroup as a single Table2. It fills the title with
 * supplier, serial and buying kind, and a second header line with order and delivery data. It then
 * adds one row per bought item, with the ordered quantity looked up from the linked order group.
 * Footers carry the remarks, then either a deduction breakdown with its attached price differences
 * or a plain total, then the sales total, before the table goes to PrintDialogs.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.GroupKind;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierDeduction;
import com.cm55.gs.db.supplier.SupplierPriceDiffTable;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.HeaderFormatter;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/**
 * 仕入チェック帳票を印刷する。
 */
class BuyingCheckPrinter {
  protected Session session;
  protected BuyingGroup group;

  public BuyingCheckPrinter(BuyingGroup group) {
    this.group = group;
    // The session is taken from the group at construction time.
    this.session = group.getSession();
  }

  /**
   * 仕入チェックを印刷する。
   * 
   * @param shell 親となるシェル
   */
  public void printCheck(Shell shell) {
    Supplier supplier = group.getSupplier();
    
    // The %-codes are left for HeaderFormatter to expand when each page is printed.
    HeaderFormatter pref = new HeaderFormatter() {
      @Override
      protected String[] getHeaders() {
        return new String[] { "仕入チェック", null, "%d %t", "仕入番号：" + group.sbp_serial, "%p / %c", supplier.getName() };
      }
    };

    Table2 table = new Table2() {
      @Override
      protected HeaderFormatter getHeaderFormatter() {
        return pref;
      }      
    };

    OrderGroup orderGroup = group.getOrderGroup();
    StringBuilder s = new StringBuilder();
    s.append("仕入先：" + supplier.getName() + " ");
    s.append("仕入番号：" + group.sbp_serial + " ");
    // An unlisted kind trips the assert only when assertions are enabled; otherwise the title
    // simply lacks a kind tag.
    switch (group.getBuyingType()) {
    case NORMAL:
      s.append("[仕入]");
      break;
    case RETURN:
      s.append("[返品]");
      break;
    case TOTAL_DEDUCTION:
      s.append("[値引]");
      break;
    case EACH_DEDUCTION:
      s.append("[指定値引]");
      break;
    default:
      assert false;
    }
    table.setTitle(s.toString());

    // 2行目

    StringBuilder s1 = new StringBuilder();
    // A group with no order group prints an "no order" marker instead of order date and number.
    if (orderGroup != null)
      s1.append("発注日：" + orderGroup.getSuppOrder().getTrace().trc_date + " No.：" + orderGroup.sgr_serial + "　");
    else
      s1.append("発注無し　");
    s1.append("納品日：" + group.sbp_delivery_date + " No.：" + group.sbp_delivery_number + "　");
    s1.append("仕入番号：" + group.sbp_serial + " 計上日：" + group.sbp_charged_date);

    table.addHeader(s1.toString(), 3.0f, 0);

    // 発注数を抽出
    Map<Long, GsQuantity> orderedQtyMap = new HashMap<>();
    if (orderGroup != null) {
      for (SuppOrderGoods oGoods : orderGroup.getOrderGoodsArray()) {
        orderedQtyMap.put(oGoods.sog_goods_id, oGoods.sog_adjust_qty);
      }
    }

    table.setColumns(new Column[] {
        new Column("発注数", 2, 2),
        new Column("ｺｰﾄﾞ", 3, 2),
        new Column("商品", -80, 0),
        new Column("メーカー", -20, 0),
        new Column("JAN", 7, 2),
        new Column("仕入先品番", 4, 2),
        new Column("単価", 4, 2),
        new Column("仕入数", 2, 2)

    });

    for (SupplierBuyingGoods item : group.getBuyingGoods()) {
      Row row = table.addRow();

      Goods goods = item.getGoods();

      // Goods that were bought but not in the order get a blank ordered-quantity cell.
      GsQuantity orderedQty = orderedQtyMap.get(goods.f_id);
      if (orderedQty == null) row.addCell().setObject("");
      else
      row.addCell().setObject(""+orderedQty);
      row.addCell().setObject(goods.gds_code+"");
      row.addCell().setObject(goods.getFullName());
      row.addCell().setObject(goods.getMakerName());
      row.addCell().setObject(goods.getJanString());
      // Items with no supplier price record get a blank supplier part number.
      PurchasePrice price = item.getSupplierPrice(false);
      if (price == null) row.addCell().setObject("");
      else
        row.addCell().setObject(price.pcp_goods_code);
      // 単価
      row.addCell().setObject(""+item.sbg_unit_price);
      // 仕入数
      row.addCell().setObject(""+item.sbg_quantity);
    }

    // 備考
    if (group.sbp_remarks != null) {
      // Each remark line becomes its own footer line.
      for (String s2 : StringUtil.splitLines(group.sbp_remarks, true)) {
        table.addFooter(s2, 3.0f, 0);
      }
    }

    // 値引き
    if (group.sbp_deduction_id != null) {
      assert group.getBuyingType() != GroupKind.RETURN;
      assert group.getBuyingType() != GroupKind.EACH_DEDUCTION;

      StringBuilder s2 = new StringBuilder();
      // 値引き前
      s2.append("仕入商品合計：" + group.sbp_total_price.toString() + "　");
      // 値引額
      SupplierDeduction deduction = group.getDeduction();

      s2.append("値引額:" + deduction.sdd_deduction.toString() + "　");
      // 仕入合計
      s2.append("仕入合計(別)：" + group.sbp_total_price.subtract(deduction.sdd_deduction).toString());
      table.addFooter(s2.toString(), 3.0f, 2);

      // 異常値
      deduction.findDiffs();
      // Each attached difference prints its requested and approved amounts side by side.
      for (SupplierPriceDiffTable diff : deduction.findDiffs()) {
        table.addFooter("値引対象異常値：" + diff.getTrace().toDateTimeString() + "　"
            + "申請額：" + diff.spd_difference.toString()
            + "　" + "了承額：" + diff.spd_okayed.toString(), 2.5f, 2);
      }
    } else {
      // Without a deduction, reversed groups print the total negated, so 3000 is printed as -3000.
      table.addFooter("仕入合計(別)：" + (group.isReverse() ? group.sbp_total_price.negate() : group.sbp_total_price).toString(), 3.0f, 2);
    }

    // 売上合計
    table.addFooter("売上合計(込):" + group.getSalesTotal(group.sbp_delivery_date), 3.0f, 2);

    PrintDialogs.printTables(shell, "仕入チェック", new Table2[] { table });
  }

}
