/*
 * Builds a supplier order sheet report from a SupplierOrder. The constructor loads the
 * orderSheet.jrxml template through ReportPanel and fills the header parameters from the order,
 * its supplier and its trace. buildDataSource then turns the order's goods lines into
 * OrderGoodsRow beans for a JasperReports bean-array data source. The remark text and the title
 * depend on whether the order ships directly to a customer, is a return request, or is neither.
 * OrderGoodsRow is an inner class that reads the inherited session, and printSheet builds one
 * sheet and sends it to a PrintBinder under a wait cursor.
 */
package com.cm55.gs.swt.goods.ledger.print;

import com.cm55.grid.WaitCursor;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.supplier.SupplierReturnReason;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.PrintBinder;
import com.cm55.gs.swt.report.ReportPanel;
import com.cm55.util.BeanMarker;
import com.cm55.util.Printable;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.eclipse.swt.widgets.Control;

/**
 * 発注書を印刷する。
 */
@Printable
public class LedgerSheet extends ReportPanel {

  public LedgerSheet(Session queries, SupplierOrder order, String title, boolean copy) throws Exception {
    super("orderSheet.jrxml", queries);

    Trace trace = order.getTrace();
    Supplier supp = order.getSupplier();

    // 各種パラメータを設定
    parameters.put("仕入先名", supp.getName() + "　御中");
    parameters.put("注文日", "注文日時：" + trace.trc_date + " " + trace.trc_time);
    parameters.put("総合計", "税別総合計：" + order.sor_total_price.toString());
    
    // A null title falls back to the default order title. The return-request branch below replaces
    // this value whatever the caller passed.
    parameters.put("タイトル", title != null ? title : "注　文　書");
    // An order is expected to be either a direct shipment or a return request, not both. With
    // assertions enabled, an order with both ids set fails here.
    assert (!(order.sor_direct_cust_id != null & order.sor_return_reason_id != null));
    
    // 直送発注の場合
    if (order.sor_direct_cust_id != null) {
      
      Customer.CustomerStore customerStore = queries.getStore(Customer.class);
      Customer customer = customerStore.getRecord(order.sor_direct_cust_id);
      // A customer points either at a person or at a group. A non-null cst_person_id selects the
      // person, otherwise the group is used, and the instanceof test below takes the name and
      // location from whichever record was chosen.
      Record cust = customer.cst_person_id != null ? customer.getPerson() : customer.getGroup();
      String addressFor;
      Location loc;
      if (cust instanceof Person) {
        Person p = (Person)cust;
        addressFor = p.psn_name;
        loc = p.getBranch();
      } else {
        Group2 grp = (Group2)cust;
        addressFor = grp.grp_name;
        loc = grp.getLocation();
      }
      
      // The remark is one line: the ship-to name with 様, the zip code and the address, followed by
      // TEL and FAX only when those phone records exist.
      StringBuilder sb = new StringBuilder();
      sb.append("直送先：" + addressFor + "様" + "　");
      sb.append(loc.loc_zip_code + "　");
      sb.append(loc.getAddress());
      Phone tel = loc.getPhone();
      Phone fax = loc.getFax();
      if (tel != null) sb.append("TEL:" + tel.phn_number);
      if (fax != null) sb.append("FAX:" + fax.phn_number);
      parameters.put("備考", sb.toString());
    }
    // 返品申請の場合
    else if (order.sor_return_reason_id != null) {
      SupplierReturnReason reason = order.getReturnReason();
      parameters.put("備考", "返品理由：" + reason.srr_reason);
      parameters.put("タイトル", "返 品 申 請 書");
    } else {
      // Plain orders get an empty remark, so all three branches put a 備考 parameter for the
      // template.
      parameters.put("備考", "");
    }
    
    // Rows are built after the parameters; buildDataSource reads the inherited session.
    buildDataSource(order);
  }

  /**
   * Loads the order's goods lines in the order the store returns them and numbers each line within
   * its run of equal sog_order_group_id. A run restarts whenever a line's group id differs from
   * the previous line's, so a group is numbered as one block only when its lines arrive
   * consecutively.
   */
  protected void buildDataSource(SupplierOrder order) {
    SuppOrderGoods.Store sogStore = session.getStore(SuppOrderGoods.class);
    SuppOrderGoods[] sogs = sogStore.findBySuppOrderId(order.f_id);
    Object[] rows = new Object[sogs.length];

    // グループの先頭は -1 から付り、他は -2, -3, ... と付ける
    Long oldGid = null;
    int groupIndex = 0;
    for (int i = 0; i < rows.length; ++i) {
      SuppOrderGoods sog = sogs[i];
      // sog_order_group_id must be non-null because equals is called on it. oldGid starts null, so
      // the first line always starts a run. For example, group ids A, A, B give groupIndex 0, 1,
      // 0.
      if (!sog.sog_order_group_id.equals(oldGid)) {
        groupIndex = 0;
        oldGid = sog.sog_order_group_id;
      }
      rows[i] = new OrderGoodsRow(order.sor_supplier_id, sog, groupIndex);
      groupIndex++;
    }
    dataSource = new JRBeanArrayDataSource(rows);
  }
  
  @BeanMarker
  public class OrderGoodsRow {
    
    SuppOrderGoods orderGoods;
    Goods goods;
    int groupIndex;
    String suppCode = "";
    
    /**
     * Looks up the goods record and this supplier's purchase price for the goods. suppCode stays
     * an empty string when no PurchasePrice exists for the supplier and goods pair.
     */
    private OrderGoodsRow(Long suppId, SuppOrderGoods sog, int groupIndex) {
      orderGoods = sog;
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      goods = goodsStore.getRecord(sog.sog_goods_id);
      this.groupIndex = groupIndex;
      // 仕入先商品コード
      PurchasePrice.PurchasePriceStore pcpStore = session.getStore(PurchasePrice.class);
      PurchasePrice pcp = pcpStore.findRecord(suppId, sog.sog_goods_id);
      if (pcp != null) suppCode = pcp.pcp_goods_code;
    }
    
    public Long getGroupId() {
      return orderGoods.sog_order_group_id;
    }
    
    /**
     * Only the first row of a group shows the group's serial. Later rows show just the suffix:
     * groupIndex 0 gives serial + "-1", and groupIndex 2 gives "-3".
     */
    public String getSerialNo() {
      if (groupIndex == 0) {
        return orderGoods.getOrderGroup().sgr_serial + "-1";
      } else {
        return "-" + (groupIndex + 1);
      }
    }
    
    public Integer getGoodsCode() {
      return goods.gds_code;
    }
    
    public String getJanCode() {
      return goods.getJanString();
    }
    
    public String getMakerName() {
      return goods.getMakerName();
    }
    
    public String getGoodsName() {
      return goods.getFullName();
    }
    
    public Integer getUedai() {
      return 0;
    }
    
    public GsPrice getUnitPrice() {
      return orderGoods.sog_unit_price;
    }
    
    public GsQuantity getQuantity() {
      return orderGoods.sog_quantity;
    }
      
    /**
     * The line amount is computed as unit price times quantity, not read from a stored total.
     */
    public GsPrice getTotalPrice() {
      return orderGoods.sog_unit_price.multiplyBy(orderGoods.sog_quantity);
    }
      
    public String getSuppCode() {
      return suppCode;
    }
      
    public String getRemarks() {
      return "";
    }
  }
  
  /**
   * Builds one sheet with copy set to false and prints it through a PrintBinder. Any exception
   * from building or printing is written to the stack trace output and the method returns. The
   * finally block disposes the wait cursor in every case.
   */
  public static void printSheet(Control control, Session queries, SupplierOrder order, String title) {
    WaitCursor cursor = new WaitCursor(control);

    try {
      PrintBinder printBinder = new PrintBinder(true);
      printBinder.addPrint(new LedgerSheet(queries, order, title, false).createPrint());
      printBinder.print(true);
    } catch (Exception e) {
      e.printStackTrace();
      return;
    } finally {
      cursor.dispose();
    }
  }

}
