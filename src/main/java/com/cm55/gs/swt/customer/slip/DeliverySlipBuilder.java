/*
 * Builds a delivery slip table for one customer trade and sends it to the print dialog as a single
 * copy. The title and headers come from the trade's customer, its delivery info and the customer's
 * area location. The rows come from the TradeModel's items, and the footers show the money to be
 * collected on delivery. Everything goes into one Table2 before PrintDialogs.printCopies is
 * called, so headers, columns and footers must all be set before that call.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Record;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

public class DeliverySlipBuilder {

  private static final Log log = LogFactory.getLog(DeliverySlipBuilder.class);

  public static void print(Shell shell, TradeModel model) {

    Table2 t = new Table2();

    CustomerTrade custTrade = model.getCustTrade();
    
    Customer customer = custTrade.getCustomer();

    t.setTitle(
        customer.getName()
        + " 様(" + customer.cst_code + ")　配送伝票"
        + "　御取引No." + custTrade.ctd_serial);

    CustomerTrade.Delivery info = model.getCustTrade().getDelivery();

    // Each delivery header is added only when its value is set, so an unset date, time slot or
    // remark produces no line.
    if(info.getDate() != null) {
      t.addHeader("期日：" + info.getDate().toString(), 3, 0);
    }

    if(info.getTimeSlot() != null) {
      t.addHeader("時間帯：" + info.getTimeSlot().tsl_name, 3, 0);
    }

    if(info.getRemarks() != null) {
      t.addHeader("備考：" + info.getRemarks(), 3, 0);
    }

    Location location = customer.getArea();

    // The address and phone lines need the customer's area and are both omitted without it; the
    // phone line also needs a Phone record.
    if(location != null) {
      t.addHeader("住所：" + 
          location.loc_zip_code +
          location.getAddress(), 3, 0);
      
      Phone phone = location.getPhone();
      
      if(phone != null) {
        t.addHeader("電話番号：" + phone.phn_number, 3, 0);          
      }
    }

    t.setColumns(
        new Column("ｺｰﾄﾞ",5, 2),
        new Column("商品名", -60, 0),
        new Column("JAN", 8, 2),
        new Column("数量", 5, 2),
        new Column("ロケ", -40, 2)
    );

    assert model.getItemCount() > 0;

    for (int i = 0; i < model.getItemCount(); i++) {
      TradeModel.TradeRow<?> item = model.getItem(i);

      Record record = item.getRecord();
      // Only goods rows are printed: other record types in the model are skipped, as are goods
      // whose delivery method is BRING_BACK.
      if(!(record instanceof CustomerTradeGoods)) continue;
      CustomerTradeGoods goodsItem = (CustomerTradeGoods)record;

      if(goodsItem.getMethod() == CustomerTradeGoods.DeliveryMethod.BRING_BACK) continue;

      Row r = t.addRow();

      Goods goods = goodsItem.getGoods();
      // Cells are added in the same order as the five columns declared above, and the location
      // cell is left blank.
      r.addCell().setObject(goods.gds_code + "");    // ｺｰﾄﾞ
      r.addCell().setObject(goods.getFullName());   // 品名
      r.addCell().setObject(goods.getJanString());     // JAN
      r.addCell().setObject(goodsItem.ctg_quantity + "");   // 数量
      r.addCell().setObject("");  // ロケ（空欄）
    }

    // The collection footer appears only when the receivable is positive and the recovery method
    // is marked for collection on delivery; its remark line also requires ctd_credit_remarks.
    if(custTrade.getReceivableMoney().isPositive() && custTrade.getRecoveryMethod().rmd_on_delivery) {
      
      t.addFooter("配達時売掛回収金額：" + custTrade.getReceivableMoney().toString(), 3, 2);
      
      if(custTrade.ctd_credit_remarks != null) {
        t.addFooter("備考：" + custTrade.ctd_credit_remarks, 3, 2);
      }
    }

    PrintDialogs.printCopies("配送伝票", new Table2[]{t}, 1);

  }
}
