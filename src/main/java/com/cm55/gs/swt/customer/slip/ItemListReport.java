/*
 * Goods list sub-report of one trade, shared by the invoice and the account detail report: one
 * bean per goods row of the TradeModel with code, name, quantity, unit price and amount. With
 * withSubtotals set, each group row of the trade adds a subtotal line showing the group's total
 * after discount.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.TradeGroup;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.ReportPanel;
import com.cm55.util.BeanMarker;
import com.cm55.util.Printable;

import java.util.ArrayList;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

/**
 * 取引の商品明細帳票
 */
@Printable
public class ItemListReport extends ReportPanel {

  public ItemListReport(Session session, TradeModel tradeModel, boolean withSubtotals) throws Exception {
    super("itemList.jrxml", session);
    ArrayList<ItemRow> list = new ArrayList<ItemRow>();
    for (int i = 0; i < tradeModel.getItemCount(); i++) {
      Object rec = tradeModel.getItem(i).getRecord();
      if (rec instanceof CustomerTradeGoods) {
        list.add(new ItemRow((CustomerTradeGoods)rec));
      } else if (withSubtotals && rec instanceof TradeGroup) {
        list.add(new ItemRow((TradeGroup)rec));
      }
    }
    dataSource = new JRBeanArrayDataSource(list.toArray());
  }

  @BeanMarker
  public static class ItemRow {
    private final String code;
    private final String name;
    private final String quantity;
    private final String price;
    private final String amount;

    private ItemRow(CustomerTradeGoods goods) {
      code = "" + goods.getGoods().gds_code;
      name = goods.getDisplayName();
      quantity = goods.ctg_quantity.toString();
      price = goods.ctg_sales_price.toString();
      amount = goods.getSalesPriceTotal().toString();
    }

    private ItemRow(TradeGroup group) {
      code = "";
      name = "小計";
      quantity = "";
      price = "";
      amount = group.getAfterDiscount().toString();
    }

    public String getCode() { return code; }
    public String getName() { return name; }
    public String getQuantity() { return quantity; }
    public String getPrice() { return price; }
    public String getAmount() { return amount; }
  }
}
